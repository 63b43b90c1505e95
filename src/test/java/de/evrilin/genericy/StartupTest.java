/*
 * Checks start-up behaviour. Running the config table initializer again keeps the instance id and
 * logs it with the admin key, and an unsupported config database driver makes a separate process
 * exit with code 101.
 */
package de.evrilin.genericy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evrilin.genericy.component.AutoConfigTableInitializer;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

@ExtendWith(OutputCaptureExtension.class)
class StartupTest extends SqliteTestBase {

    @Autowired
    private AutoConfigTableInitializer autoConfigTableInitializer;

    /**
     * Reads one genericy_config value; a name with no row makes get throw a NullPointerException.
     */
    private String config(String name) {
        return genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = :name",
                new MapSqlParameterSource("name", name), 1).get("value").asText();
    }

    @Test
    void restartKeepsAndLogsInstanceIdAndAdminKey(CapturedOutput output) throws Exception {
        String instanceId = config("instance_id");
        String adminKey = config("admin_key");
        // The generated admin key is expected to be 72 characters long.
        assertEquals(72, adminKey.length());
        // Runs again on the already filled config database, as a restart would.
        autoConfigTableInitializer.run();
        assertTrue(output.getOut().contains("Instance Id: " + instanceId));
        assertTrue(output.getOut().contains("Admin Key: " + adminKey));
        assertEquals(instanceId, config("instance_id"));
        // The target configuration that SqliteTestBase put is stored in the config table and names
        // the SQLite driver.
        assertTrue(config("target_db").contains("org.sqlite.JDBC"));
    }

    @Test
    void unsupportedDriverEndsTheProcessWith101() throws Exception {
        // A separate JVM on the same class path lets the exit code be observed without ending the
        // test JVM. Port 0 leaves the choice of a free port to the system.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GenericyApplication.class.getName(), "--server.port=0",
                "--spring.datasource.genericy-config-db.jdbc-url=jdbc:sqlite:" + DIR.resolve("unsupported.sqlite"),
                "--spring.datasource.genericy-config-db.driver-class-name=" + UnsupportedDriver.class.getName())
                .redirectErrorStream(true).redirectOutput(DIR.resolve("unsupported.log").toFile()).start();
        // waitFor returns false if the process is still running after 120 seconds.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(101, process.exitValue());
    }
}
