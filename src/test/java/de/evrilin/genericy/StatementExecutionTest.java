/*
 * Drives the statement pipeline without HTTP. Statements are stored through GenericyService and
 * found by name and a mock request method. They are bound by calling the controller's private
 * binders through reflection, then run on the Chinook copy. Setup runs once per JVM, because the
 * config and target databases outlive each test, while a new controller is built before every
 * test. Statement lookups need a request bound to the thread, which find sets and resetRequest
 * clears.
 */
package de.evrilin.genericy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.error.HttpStatusException;
import de.evrilin.genericy.repository.QueryResult;
import de.evrilin.genericy.repository.StoredStatement;
import de.evrilin.genericy.service.SqlStatementAnalyzerService;
import de.evrilin.genericy.sql.StatementController;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs what select, insert, update and delete of StatementController run after their licence
 * check, on the Chinook copy.
 */
class StatementExecutionTest extends SqliteTestBase {

    /**
     * Static, so the statements and the ApiKey table are created once; a second CREATE TABLE on
     * the same target file would fail.
     */
    private static boolean created;

    @Autowired
    @Qualifier("genericyConfigDbJdbcTemplate")
    private NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;

    @Autowired
    private SqlStatementAnalyzerService sqlStatementAnalyzerService;

    /**
     * Built by hand for each test with the beans Spring injects here, so its private methods can
     * be invoked.
     */
    private StatementController controller;

    /**
     * Filled by the binders; bindUrl and bindBody clear it first, so each call starts empty.
     */
    private final Map<String, Object> paramMap = new HashMap<>();

    @BeforeEach
    void createStatements() throws Exception {
        controller = new StatementController(genericyService, genericyConfigDbJdbcTemplate, sqlStatementAnalyzerService);
        if (!created) {
            // Four statements share one name, one per type, so the request method decides which
            // one runs.
            put("x_artists", "SELECT ArtistId, Name FROM Artist WHERE ArtistId = :ArtistId__I", null);
            put("x_artists", "INSERT INTO Artist (ArtistId, Name) VALUES (:ArtistId__I, :Name__S)", null);
            put("x_artists", "UPDATE Artist SET Name = :Name__S WHERE ArtistId = :ArtistId__I", null);
            put("x_artists", "DELETE FROM Artist WHERE ArtistId = :ArtistId__I", null);
            // Uses the api_key access control method, so ArtistId comes from the key lookup and
            // not from the URL.
            put("x_my_albums", "SELECT AlbumId FROM Album WHERE ArtistId = :ArtistId ORDER BY AlbumId", "api_key");
            // The key lookup maps a key to an ArtistId; its column labels become the values
            // offered to access-controlled statements.
            put(StoredStatement.API_KEY_NAME, "SELECT ArtistId FROM ApiKey WHERE ApiKey = :api_key", null);
            // Created on the target copy, db 0, which the key lookup queries.
            genericyService.execute("CREATE TABLE ApiKey (ApiKey TEXT, ArtistId INTEGER)", new MapSqlParameterSource(), 0);
            genericyService.execute("INSERT INTO ApiKey VALUES ('secret', 1)", new MapSqlParameterSource(), 0);
            created = true;
        }
    }

    @AfterEach
    void resetRequest() {
        // Unbinds the mock request, so a later test does not see it.
        RequestContextHolder.resetRequestAttributes();
    }

    private void put(String name, String sql, String accessControlMethod) throws Exception {
        // Without an id, each call inserts a new released statement at revision 1.
        genericyService.putStatement(mapper.createObjectNode().put("name", name).put("sql", sql)
                .put("access_control_method", accessControlMethod).put("released", 1));
    }

    private StoredStatement find(String method, String name) {
        // getStatementByNameAndType reads the method from the thread-bound request, so a mock
        // request with the wanted verb is bound first.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(method, "/" + name)));
        return genericyService.getStatementByNameAndType(name, false);
    }

    private Map<String, Object> apiKeyValues(String apiKey, String accessControlMethod) {
        // Invokes the controller's private key lookup; a failed check arrives as the thrown
        // exception.
        return ReflectionTestUtils.invokeMethod(controller, "loadApiKeyVariables", apiKey, accessControlMethod);
    }

    /** The URL binder of select and delete: returns the bound parameters of the SQL. */
    private MapSqlParameterSource bindUrl(String name, String sql, String path, Map<String, Object> apiKeyValues) {
        List<String> names = new ArrayList<>();
        paramMap.clear();
        // names collects the placeholder names the binder finds, and their values are copied by
        // name into a fresh parameter source.
        ReflectionTestUtils.invokeMethod(controller, "bindRequestPlaceholders", name, sql, new MockHttpServletRequest("GET", path),
                apiKeyValues, paramMap, names);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        names.forEach(n -> parameters.addValue(n, paramMap.get(n)));
        return parameters;
    }

    /** The body binder of insert and update. */
    private MapSqlParameterSource bindBody(String name, String sql, String body) throws Exception {
        List<String> names = new ArrayList<>();
        paramMap.clear();
        ReflectionTestUtils.invokeMethod(controller, "bindBodyPlaceholders", name, sql, (ObjectNode) mapper.readTree(body),
                new HashMap<String, Object>(), paramMap, names);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        names.forEach(n -> parameters.addValue(n, paramMap.get(n)));
        return parameters;
    }

    private static int status(Executable executable) {
        Throwable thrown = assertThrows(Throwable.class, executable);
        // Reflection can wrap the checked HttpStatusException in UndeclaredThrowableException, so
        // the cause is unwrapped before its status is read.
        return ((HttpStatusException) (thrown instanceof UndeclaredThrowableException ? thrown.getCause() : thrown)).getStatusCode();
    }

    @Test
    void eachVerbRunsItsStatementOfTheName() throws Exception {
        // POST selects the insert statement of the name.
        StoredStatement insert = find("POST", "x_artists");
        assertEquals(StoredStatement.TYPE_INSERT, insert.getType());
        assertEquals(1, genericyService.execute(insert.getSql(),
                bindBody("x_artists", insert.getSql(), "{\"ArtistId__I\": 100, \"Name__S\": \"Queen\"}"), 0));

        StoredStatement update = find("PUT", "x_artists");
        assertEquals(StoredStatement.TYPE_UPDATE, update.getType());
        assertEquals(1, genericyService.execute(update.getSql(),
                bindBody("x_artists", update.getSql(), "{\"ArtistId__I\": 100, \"Name__S\": \"Queen II\"}"), 0));

        StoredStatement select = find("GET", "x_artists");
        assertEquals(StoredStatement.TYPE_SELECT, select.getType());
        // After the statement name, the path alternates parameter name and value.
        MapSqlParameterSource byId = bindUrl("x_artists", select.getSql(), "/x_artists/ArtistId__I/100", Map.of());
        assertEquals("[{\"ArtistId\":100,\"Name\":\"Queen II\"}]", genericyService.fetch(select.getSql(), byId, 0).toString());

        StoredStatement delete = find("DELETE", "x_artists");
        assertEquals(StoredStatement.TYPE_DELETE, delete.getType());
        assertEquals(1, genericyService.execute(delete.getSql(), bindUrl("x_artists", delete.getSql(), "/x_artists/ArtistId__I/100", Map.of()), 0));
        // After the delete, the select by the same id finds no row.
        assertEquals(0, genericyService.fetch(select.getSql(), byId, 0).size());
    }

    @Test
    void urlBinderTypesValuesAndRefusesBadOnes() {
        // The suffix after the double underscore decides the bound type. The test expects a Short
        // for __I, a Boolean for __B, bytes for __B64, a String array for __S_A and a BigDecimal
        // for __N. A parameter with _n_ may be left out and then binds null.
        String sql = "SELECT :id__I, :flag__B, :data__B64, :names__S_A, :opt__n_S, :pi__n_N";
        // Values are URL-decoded before conversion, and the array value is split on commas with
        // spaces trimmed, so a,%20b gives a and b.
        bindUrl("t", sql, "/t/id__I/7/flag__B/true/data__B64/aGk%3D/names__S_A/a,%20b/pi__n_N/3.14159265358979323846", Map.of());
        // The long decimal keeps every digit, which a double could not.
        assertEquals(new BigDecimal("3.14159265358979323846"), paramMap.get("pi__n_N"));
        assertEquals((short) 7, paramMap.get("id__I"));
        assertEquals(true, paramMap.get("flag__B"));
        assertArrayEquals("hi".getBytes(), (byte[]) paramMap.get("data__B64"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) paramMap.get("names__S_A"));
        assertEquals(null, paramMap.get("opt__n_S"));

        // A non-numeric value for __I is refused with 400.
        assertEquals(400, status(() -> bindUrl("t", sql, "/t/id__I/x/flag__B/true/data__B64/aGk%3D/names__S_A/a", Map.of())));
        // Parameters missing from the path give 400.
        assertEquals(400, status(() -> bindUrl("t", sql, "/t/id__I/7", Map.of())));
        // A name without its value also gives 400.
        assertEquals(400, status(() -> bindUrl("t", sql, "/t/id__I", Map.of())));
    }

    @Test
    void bodyBinderTypesValuesAndRefusesBadOnes() throws Exception {
        String sql = "SELECT :tags__n_S_A, :count__I, :data__n_B64";
        // In the body, the JSON types carry through: the array becomes a List and the number an
        // Integer, unlike in the URL binder.
        bindBody("t", sql, "{\"tags__n_S_A\": [\"a\", \"b\"], \"count__I\": 3, \"data__n_B64\": \"aGk=\"}");
        assertArrayEquals("hi".getBytes(), (byte[]) paramMap.get("data__n_B64"));
        assertEquals(List.of("a", "b"), paramMap.get("tags__n_S_A"));
        assertEquals(3, paramMap.get("count__I"));

        // This body, with null tags and count__I given as a string, is refused with 400.
        assertEquals(400, status(() -> bindBody("t", sql, "{\"tags__n_S_A\": null, \"count__I\": \"3\"}")));
        // A body with only count__I is refused with 400 as well.
        assertEquals(400, status(() -> bindBody("t", sql, "{\"count__I\": 3}")));
    }

    @Test
    void apiKeyStatementsNeedAKnownKey() throws Exception {
        // getApiKey returns the lookup SQL as key and its column labels as rows.
        QueryResult apiKey = genericyService.getApiKey();
        assertEquals("SELECT ArtistId FROM ApiKey WHERE ApiKey = :api_key", apiKey.getKey());
        assertEquals("[\"ArtistId\"]", apiKey.getRows().toString());

        StoredStatement statement = find("GET", "x_my_albums");
        // Without a key, or with an unknown one, the lookup answers 401.
        assertEquals(401, status(() -> apiKeyValues(null, statement.getAccessControlMethod())));
        assertEquals(401, status(() -> apiKeyValues("wrong", statement.getAccessControlMethod())));
        Map<String, Object> values = apiKeyValues("secret", statement.getAccessControlMethod());
        // A known key yields the lookup row, keyed by column label.
        assertEquals(Map.of("ArtistId", 1), values);
        // ArtistId comes from the key values, so the path needs no parameters.
        MapSqlParameterSource parameters = bindUrl("x_my_albums", statement.getSql(), "/x_my_albums", values);
        assertEquals("[{\"AlbumId\":1},{\"AlbumId\":4}]", genericyService.fetch(statement.getSql(), parameters, 0).toString());
        // Giving ArtistId in the path as well is refused with 400, so the value from the key
        // cannot be overridden.
        assertEquals(400, status(() -> bindUrl("x_my_albums", statement.getSql(), "/x_my_albums/ArtistId/2", values)));
    }

    @Test
    void badSqlAnswers420() {
        // A query on a missing table maps to status 420 in fetch.
        assertEquals(420, status(() -> genericyService.fetch("SELECT * FROM NoSuchTable", new MapSqlParameterSource(), 0)));
        // execute gives 420 for this failing update as well.
        assertEquals(420, status(() -> genericyService.execute("UPDATE NoSuchTable SET x = 1", new MapSqlParameterSource(), 0)));
    }
}
