package de.evrilin.genericy;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The config database in a temporary SQLite file, the target database on a temporary copy of the
 * Chinook file (DIR/chinook.sqlite): the tests never write to the committed one.
 */
public abstract class SqliteTestBase extends GenericyTestBase {

    private static boolean targetCopied;

    @DynamicPropertySource
    static void configDb(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.genericy-config-db.jdbc-url", () -> "jdbc:sqlite:" + DIR.resolve("config.sqlite"));
        registry.add("genericy.development-mode", () -> "true");
    }

    @BeforeEach
    void useChinookCopy() throws Exception {
        if (!targetCopied) {
            targetDbManager.putTargetJdbcConfiguration(sqliteTarget(chinookCopy("chinook.sqlite")));
            targetCopied = true;
        }
    }
}
