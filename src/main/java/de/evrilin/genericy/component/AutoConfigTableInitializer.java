/*
 * Prepares the config database at startup and seeds its first-run values. After Spring fills the
 * injected fields, init maps each supported JDBC driver class to its schema script; run then
 * checks the configured driver, executes the matching script, inserts the instance_id, admin_key
 * and target_db rows where they are missing, and finally calls sshTunnelComponent.init. The order
 * matters: the schema statements must run before the seeding reads genericy_config, and an
 * unsupported driver ends the process instead of continuing.
 */
package de.evrilin.genericy.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.error.HttpStatusException;
import de.evrilin.genericy.service.GenericyService;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AutoConfigTableInitializer implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(AutoConfigTableInitializer.class);

    @Value("${spring.datasource.genericy-config-db.driver-class-name}")
    private String driverClassName;

    @Value("${app.version}")
    private String appVersion;

    @Value("classpath:schema-mysql.sql")
    private Resource schemaSqlMysql;

    @Value("classpath:schema-postgresql.sql")
    private Resource schemaSqlPostgresql;

    @Value("classpath:schema-sqlite.sql")
    private Resource schemaSqlSqlite;

    @Value("classpath:schema-mariadb.sql")
    private Resource schemaSqlMariadb;

    @Autowired
    private GenericyService genericyService;

    @Autowired
    private SshTunnelComponent sshTunnelComponent;

    /**
     * Filled in init rather than inline because the Resource fields it refers to are only injected
     * after construction.
     */
    private Map<String, Resource> SUPPORTED_DB_DRIVERS = null;

    private final NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;

    @Autowired
    public AutoConfigTableInitializer(
            @Qualifier("genericyConfigDbJdbcTemplate") NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate,
            ObjectMapper objectMapper) {
        this.genericyConfigDbJdbcTemplate = genericyConfigDbJdbcTemplate;
    }

    @PostConstruct
    public void init() {
        // Keys are exact driver class names; any other driver class, even for the same database,
        // is treated as unsupported in run.
        SUPPORTED_DB_DRIVERS = Map.of(
                "com.mysql.cj.jdbc.Driver", schemaSqlMysql,
                "org.mariadb.jdbc.Driver", schemaSqlMariadb,
                "org.postgresql.Driver", schemaSqlPostgresql,
                "org.sqlite.JDBC", schemaSqlSqlite);
    }

    @Override
    public void run(String... args) throws Exception {
        log.info("Genericy Version: {}", appVersion);

        // Spring Boot calls run after the context has started, so the map built in init and all
        // injected fields are available here.
        if (SUPPORTED_DB_DRIVERS.containsKey(driverClassName)) {
            log.info("Database driver is supported: {}", driverClassName);
            executeSchemaSql(SUPPORTED_DB_DRIVERS.get(driverClassName));
            setInstanceId();
            setAdminKey();
            setTargetDb();
            sshTunnelComponent.init();
        } else {
            log.error("Database driver is not supported: {}", driverClassName);
            // Exit status 101 marks an unsupported driver and stops the application before any
            // schema statement runs.
            System.exit(101);
        }
    }

    private void executeSchemaSql(Resource schemaSql) throws Exception {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(schemaSql.getInputStream(), StandardCharsets.UTF_8))) {

            var sql = reader.lines().collect(Collectors.joining("\n"));
            // Each ';' ends a statement, so the schema scripts must not contain semicolons inside
            // literals or comments; the piece after the last ';' is usually empty and is skipped
            // below.
            var statements = sql.split(";");

            for (var statement : statements) {
                statement = statement.trim();

                if (!statement.isEmpty()) {
                    log.debug("Executing SQL: {}", statement);
                    MapSqlParameterSource parameterSource = new MapSqlParameterSource();
                    // Nothing here checks whether tables already exist, so the scripts must be
                    // safe to run again on every start.
                    genericyConfigDbJdbcTemplate.update(statement, parameterSource);
                }
            }
        } catch (Exception e) {
            // Logged and rethrown so run aborts and the seeding steps never run against a missing
            // table.
            log.error("Error executing schema SQL", e);
            throw e;
        }
    }

    private void setInstanceId() {
        // Check if a instanceId exists:
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        ObjectNode objInstanceId = genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'instance_id'",
                parameterSource, 1);

        // A null result from fetchOne is treated as no row; otherwise the value column is read as
        // text.
        String instanceId = objInstanceId != null ? objInstanceId.get("value").asText() : null;

        // If not, create one:
        if (instanceId == null) {
            // A random UUID gives each installation its own id; if the insert fails the error is
            // only logged, and the id printed below is then not stored.
            instanceId = UUID.randomUUID().toString();
            String sqlQuery = "INSERT INTO genericy_config (name, value) VALUES ('instance_id', :instance_id)";
            MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
            mapSqlParameterSource.addValue("instance_id", instanceId);

            try {
                genericyService.execute(sqlQuery, mapSqlParameterSource, 1);
            } catch (HttpStatusException e) {
                log.error("Error setting instanceId", e);
            }
        }

        // Print instanceId to log:
        log.info("Instance Id: {}", instanceId);
    }

    private void setAdminKey() {
        // Check if a AdminKey exists:
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        ObjectNode objAdminKey = genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'admin_key'",
                parameterSource, 1);

        String adminKey = objAdminKey != null ? objAdminKey.get("value").asText() : null;

        // If not, create it:
        if (adminKey == null) {
            // 72 characters made of letters and digits, drawn with SecureRandom.
            adminKey = RandomStringUtils.random(72, 0, 0, true, true, null, new SecureRandom());
            String sqlQuery = "INSERT INTO genericy_config (name, value) VALUES ('admin_key', :api_key)";
            MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
            mapSqlParameterSource.addValue("api_key", adminKey);

            try {
                genericyService.execute(sqlQuery, mapSqlParameterSource, 1);
            } catch (HttpStatusException e) {
                log.error("Error setting admin key", e);
            }
        }

        // Print AdminKey to log:
        log.info("Admin Key: {}", adminKey);
    }

    private void setTargetDb() {
        // Check if a targetDb exists:
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        ObjectNode objTargetDb = genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'target_db'",
                parameterSource, 1);

        String targetDb = objTargetDb != null ? objTargetDb.get("value").asText() : null;

        // If not, create it:
        if (targetDb == null) {
            // The default target is a SQLite file resolved against the working directory, with
            // empty credentials and the SSH tunnel switched off, stored as one JSON string in the
            // value column.
            var json = JsonNodeFactory.instance.objectNode();
            json.put("jdbcUrl", "jdbc:sqlite:./Chinook_Sqlite.sqlite");
            json.put("username", "");
            json.put("password", "");
            json.put("driverClassName", "org.sqlite.JDBC");
            json.put("sshConnectionActive", false);

            String sqlQuery = "INSERT INTO genericy_config (name, value) VALUES ('target_db', :target_db)";
            MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
            mapSqlParameterSource.addValue("target_db", json.toString());

            try {
                genericyService.execute(sqlQuery, mapSqlParameterSource, 1);
            } catch (HttpStatusException e) {
                log.error("Error setting targetDb", e);
            }
        }
    }
}
