/*
 * Base for the HTTP tests. It boots the whole application on a random port, and each test instance
 * gets a client with its own cookie store, so the session cookie set by login stays with the later
 * calls of that test. Helpers build requests, parse JSON answers, read the admin key from the
 * config database through GenericyService, and prepare SQLite target files in a temp directory
 * that every test class in the JVM shares.
 */
package de.evrilin.genericy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.manager.TargetDbManager;
import de.evrilin.genericy.service.GenericyService;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Starts the program on a random port and talks to it over HTTP with a session cookie per test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class GenericyTestBase {

    /**
     * Created once per JVM when the class loads; subclasses resolve their database files in it.
     */
    protected static final Path DIR = createTempDirectory();

    @LocalServerPort
    protected int port;

    @Autowired
    protected GenericyService genericyService;

    @Autowired
    protected TargetDbManager targetDbManager;

    protected final ObjectMapper mapper = new ObjectMapper();

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with a fresh
     * client and no cookies.
     */
    protected HttpClient client = newClient();

    protected static HttpClient newClient() {
        // Accepts every cookie, the session cookie included, and sends it back on later calls.
        return HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
    }

    protected HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // A null body sends no body at all; any other string is sent and marked as JSON.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (headers.length > 0) {
            // headers takes name-value pairs, so the varargs must have an even length, for example
            // "Origin" followed by the origin.
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected JsonNode json(HttpResponse<String> response) throws Exception {
        return mapper.readTree(response.body());
    }

    protected String adminKey() {
        // fetchOne returns null when no admin_key row exists, and get then throws a
        // NullPointerException.
        return genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'admin_key'", new MapSqlParameterSource(), 1)
                .get("value").asText();
    }

    protected void login() throws Exception {
        // The response is ignored; a failed login shows only in later assertions.
        call("POST", "/genericy/login", "{\"admin_key\": \"" + adminKey() + "\"}");
    }

    protected static Path chinookCopy(String name) throws Exception {
        Path copy = DIR.resolve(name);
        // Copies the Chinook file from the working directory, replacing an earlier copy of the
        // same name.
        Files.copy(Paths.get("Chinook_Sqlite.sqlite"), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    protected static ObjectNode sqliteTarget(Path file) {
        // A target JDBC configuration for a SQLite file, with empty credentials and no SSH tunnel.
        return JsonNodeFactory.instance.objectNode()
                .put("jdbcUrl", "jdbc:sqlite:" + file)
                .put("username", "")
                .put("password", "")
                .put("driverClassName", "org.sqlite.JDBC")
                .put("sshConnectionActive", false);
    }

    private static Path createTempDirectory() {
        try {
            return Files.createTempDirectory("genericy-test");
        } catch (Exception e) {
            // Wraps the checked exception so that the static field initialiser can call this
            // method.
            throw new IllegalStateException(e);
        }
    }
}
