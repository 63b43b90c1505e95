/*
 * Exercises the admin HTTP endpoints of the running server against the SQLite test databases,
 * logging in with the admin key read from the config database. Each test gets its own client and
 * cookie store, so login state carries across the calls of one test only. The checks cover login
 * and logout, a 401 from every listed admin route without a session, settings and instance id,
 * CORS origins, the license agreement, SQL analysis and malformed input.
 */
package de.evrilin.genericy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.evrilin.genericy.component.AccessControlHeader;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

class AdminApiTest extends SqliteTestBase {

    /**
     * The config database's pool, used directly to inspect its connections.
     */
    @Autowired
    @Qualifier("genericyConfigDbDataSource")
    private DataSource configDataSource;

    @Test
    void loginWithTheAdminKeyCheckLoginAndLogout() throws Exception {
        // A wrong key is refused before any session exists.
        assertEquals(401, call("POST", "/genericy/login", "{\"admin_key\": \"wrong\"}").statusCode());
        assertEquals(401, call("GET", "/genericy/checkLogin", null).statusCode());
        login();
        assertEquals(200, call("GET", "/genericy/checkLogin", null).statusCode());
        assertEquals(200, call("GET", "/genericy/logout", null).statusCode());
        // After logout, the same cookie no longer counts as logged in.
        assertEquals(401, call("GET", "/genericy/checkLogin", null).statusCode());
        // the sessions' attributes go with them: foreign keys hold on every pooled connection
        try (Connection first = configDataSource.getConnection(); Connection second = configDataSource.getConnection()) {
            // Holding both connections at once makes the pool hand out two different ones.
            for (Connection connection : List.of(first, second)) {
                try (ResultSet foreignKeys = connection.createStatement().executeQuery("PRAGMA foreign_keys")) {
                    assertTrue(foreignKeys.next() && foreignKeys.getInt(1) == 1);
                }
            }
        }
    }

    @Test
    void adminCallsWithoutLoginAnswer401() throws Exception {
        // Every admin route with the verb it is mapped to; each is called without logging in.
        String[][] calls = {
                {"POST", "/genericy/insert-example-chinook-genericy-statements"}, {"GET", "/genericy/statements"},
                {"PUT", "/genericy/statement"}, {"DELETE", "/genericy/statement/1"}, {"GET", "/genericy/statement/1/history"},
                {"PUT", "/genericy/settings"}, {"GET", "/genericy/settings"}, {"GET", "/genericy/instanceId"},
                {"GET", "/genericy/checkLicense"}, {"POST", "/genericy/checkSqlStatement"}, {"PUT", "/genericy/allowedOrigins"},
                {"GET", "/genericy/allowedOrigins"}, {"PUT", "/genericy/contact"}, {"GET", "/genericy/contact"},
                {"GET", "/genericy/targetJdbcConfiguration"}, {"PUT", "/genericy/targetJdbcConfiguration"}};
        for (String[] c : calls) {
            // PUT and POST get an empty JSON object so the request is well formed, which leaves
            // the missing login as the cause of the 401.
            String body = c[0].equals("PUT") || c[0].equals("POST") ? "{}" : null;
            // The route is the assertion message, so a failure names the call that failed.
            assertEquals(401, call(c[0], c[1], body).statusCode(), c[0] + " " + c[1]);
        }
    }

    @Test
    void settingsAndInstanceId() throws Exception {
        login();
        // Storing settings answers 201.
        assertEquals(201, call("PUT", "/genericy/settings", "{\"greeting\": \"hello\"}").statusCode());
        JsonNode settings = json(call("GET", "/genericy/settings", null));
        assertEquals("hello", settings.get("greeting").asText());
        // The admin key, which is kept in genericy_config, must not appear in the settings answer.
        assertFalse(settings.has("admin_key"));
        // The instance id is read straight from the config database to compare with the endpoint.
        String instanceId = genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'instance_id'",
                new MapSqlParameterSource(), 1).get("value").asText();
        assertEquals(instanceId, json(call("GET", "/genericy/instanceId", null)).get("value").asText());
    }

    @Test
    void allowedOriginsSwitchOnTheCorsHeaders() throws Exception {
        // Before any login, the development origin is already echoed back; this relies on the
        // development mode that SqliteTestBase switches on.
        HttpResponse<String> development = call("GET", "/genericy/checkLogin", null, "Origin", AccessControlHeader.DEVELOPMENT_ALLOWED_ORIGINS);
        assertEquals(AccessControlHeader.DEVELOPMENT_ALLOWED_ORIGINS, development.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        login();
        // The stored origin comes back without the surrounding spaces, as the next assertion
        // shows.
        assertEquals(200, call("PUT", "/genericy/allowedOrigins", "{\"additionalOrigins\": \" http://a.example \"}").statusCode());
        assertEquals("http://a.example", json(call("GET", "/genericy/allowedOrigins", null)).get("additionalOrigins").asText());
        HttpResponse<String> allowed = call("GET", "/genericy/checkLogin", null, "Origin", "http://a.example");
        assertEquals("http://a.example", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        HttpResponse<String> unknown = call("GET", "/genericy/checkLogin", null, "Origin", "http://b.example");
        // An origin that is not listed gets no Access-Control-Allow-Origin header at all.
        assertTrue(unknown.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
    }

    @Test
    void licenseAgreementIsAcceptedButTheLicenseRefused() throws Exception {
        login();
        // Expects no acceptance to be stored yet: 404 before accepting and 200 after
        // acceptLicenseAgreement.
        assertEquals(404, call("GET", "/genericy/checkLicenseAgreement", null).statusCode());
        assertEquals(200, call("POST", "/genericy/acceptLicenseAgreement", null).statusCode());
        assertEquals(200, call("GET", "/genericy/checkLicenseAgreement", null).statusCode());
        // Accepting the agreement does not make the license valid; any status other than 200
        // passes.
        assertNotEquals(200, call("GET", "/genericy/checkLicense", null).statusCode());
    }

    @Test
    void checkSqlStatementGivesTypeAndParameters() throws Exception {
        login();
        // The __I suffix is part of the parameter name and comes back unchanged in the parameters
        // list.
        HttpResponse<String> response = call("POST", "/genericy/checkSqlStatement",
                "{\"sql\": \"SELECT * FROM Album WHERE ArtistId = :ArtistId__I\"}");
        assertEquals(200, response.statusCode());
        assertEquals("select", json(response).get("type").asText());
        assertEquals("[\"ArtistId__I\"]", json(response).get("parameters").toString());
        // A body without sql is refused with 400.
        assertEquals(400, call("POST", "/genericy/checkSqlStatement", "{}").statusCode());
    }

    @Test
    void unreadableJsonAnswers400AndAnEncodedSlashPasses() throws Exception {
        login();
        // A body that is not JSON gives 400 with a JSON error object.
        HttpResponse<String> response = call("PUT", "/genericy/settings", "not json");
        assertEquals(400, response.statusCode());
        assertTrue(json(response).has("error"));
        // An id containing an encoded slash reaches the history route as one path segment and
        // answers 200.
        assertEquals(200, call("GET", "/genericy/statement/a%2Fb/history", null).statusCode());
    }
}
