package de.evrilin.genericy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

class StatementsTest extends SqliteTestBase {

    private JsonNode statement(String name, String type) throws Exception {
        for (JsonNode statement : json(call("GET", "/genericy/statements", null)).get("result")) {
            if (statement.get("name").asText().equals(name) && statement.get("type").asText().equals(type)) {
                return statement;
            }
        }
        return null;
    }

    @Test
    void exampleStatementsLoadOnce() throws Exception {
        login();
        assertEquals(201, call("POST", "/genericy/insert-example-chinook-genericy-statements", null).statusCode());
        assertEquals(404, call("POST", "/genericy/insert-example-chinook-genericy-statements", null).statusCode());
        JsonNode albums = statement("albums", "select");
        assertEquals(1, albums.get("revision").asInt());
        assertTrue(albums.get("sql").asText().contains(":ArtistId__I"));
        assertEquals("Albums", albums.get("openapi_tag").asText());
        assertEquals(1, albums.get("released").asInt());
        for (String type : new String[] {"insert", "update", "delete"}) {
            assertTrue(statement("artists", type) != null, type);
        }
    }

    @Test
    void createUpdateHistoryAndDelete() throws Exception {
        login();
        assertEquals(201, call("PUT", "/genericy/statement", "{\"name\": \"genres\", \"sql\": \"SELECT 1 AS one\"}").statusCode());
        String id = statement("genres", "select").get("id").asText();
        assertEquals(201, call("PUT", "/genericy/statement",
                "{\"id\": \"" + id + "\", \"name\": \"genres\", \"sql\": \"SELECT 2 AS two\", \"released\": 1}").statusCode());
        JsonNode updated = statement("genres", "select");
        assertEquals(2, updated.get("revision").asInt());
        assertEquals("SELECT 2 AS two", updated.get("sql").asText());
        JsonNode history = json(call("GET", "/genericy/statement/" + id + "/history", null)).get("result");
        assertEquals(2, history.get(0).get("revision").asInt());
        assertEquals(1, history.get(1).get("revision").asInt());
        assertEquals(400, call("PUT", "/genericy/statement", "{\"name\": \" \", \"sql\": \"SELECT 1\"}").statusCode());
        assertEquals(400, call("PUT", "/genericy/statement", "{\"name\": \"nosql\"}").statusCode());
        assertEquals(404, call("PUT", "/genericy/statement",
                "{\"id\": \"00000000-0000-4000-8000-0000000000ff\", \"name\": \"x\", \"sql\": \"SELECT 1\"}").statusCode());
        assertEquals(204, call("DELETE", "/genericy/statement/" + id, null).statusCode());
        assertEquals(404, call("DELETE", "/genericy/statement/" + id, null).statusCode());
        assertEquals(null, statement("genres", "select"));
    }

    @Test
    void contactDecidesLandingPageAndVisitorDocument() throws Exception {
        genericyService.execute("DELETE FROM genericy_config WHERE name = 'contact'", new MapSqlParameterSource(), 1);
        HttpClient visitor = newClient();
        HttpClient admin = client;
        client = visitor;
        assertEquals("genericy/admin.html", call("GET", "/", null).headers().firstValue("Location").orElse(null));
        assertEquals(404, call("GET", "/openapi/v3/api-docs", null).statusCode());
        assertTrue(call("GET", "/genericy/admin.html", null).body().contains("/genericy/login"));
        String configUrl = call("GET", "/swagger-ui/swagger-initializer.js", null).body()
                .replaceAll("(?s).*\"configUrl\" : \"([^\"]*)\".*", "$1");
        HttpResponse<String> swaggerConfig = call("GET", configUrl, null);
        assertEquals(200, swaggerConfig.statusCode());
        assertTrue(swaggerConfig.body().contains("\"url\":\"/openapi/v3/api-docs\""));

        client = admin;
        login();
        assertEquals("swagger-ui/index.html", call("GET", "/", null).headers().firstValue("Location").orElse(null));
        assertEquals(200, call("PUT", "/genericy/contact", "{\"name\": \"Ops\", \"email\": \"ops@example.org\"}").statusCode());
        assertEquals("ops@example.org", json(call("GET", "/genericy/contact", null)).get("email").asText());

        client = visitor;
        assertEquals(302, call("GET", "/", null).statusCode());
        assertEquals("swagger-ui/index.html", call("GET", "/", null).headers().firstValue("Location").orElse(null));
        // the document's paths and the statement calls stay behind the licence check
        assertNotEquals(200, call("GET", "/openapi/v3/api-docs", null).statusCode());
        assertNotEquals(200, call("GET", "/albums/ArtistId__I/1", null).statusCode());
    }
}
