/*
 * Runs the application with its config database on a local PostgreSQL server instead of SQLite,
 * then runs the config table initializer again, logs in, and stores and lists a statement over
 * HTTP. It extends GenericyTestBase directly, so no SQLite target copy is configured.
 */
package de.evrilin.genericy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evrilin.genericy.component.AutoConfigTableInitializer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/**
 * The config database on the PostgreSQL server that .ci/test starts.
 */
@TestPropertySource(properties = {
        "spring.datasource.genericy-config-db.jdbc-url=jdbc:postgresql://localhost:55432/genericy",
        "spring.datasource.genericy-config-db.driver-class-name=org.postgresql.Driver",
        "spring.datasource.genericy-config-db.username=postgres",
        "spring.datasource.genericy-config-db.password=postgres"})
class PostgresConfigDbTest extends GenericyTestBase {

    @Autowired
    private AutoConfigTableInitializer autoConfigTableInitializer;

    @Test
    void startsRestartsLogsInAndStoresStatements() throws Exception {
        // This second run on already filled tables must leave the admin key usable, which the
        // login right after it checks.
        autoConfigTableInitializer.run();
        login();
        assertEquals(200, call("GET", "/genericy/checkLogin", null).statusCode());
        assertEquals(201, call("PUT", "/genericy/statement", "{\"name\": \"pg_one\", \"sql\": \"SELECT 1 AS one\"}").statusCode());
        // The list must contain the statement just stored, in its JSON form.
        assertTrue(call("GET", "/genericy/statements", null).body().contains("\"name\":\"pg_one\""));
    }
}
