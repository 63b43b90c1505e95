/*
 * Reads and replaces the target-database connection settings, kept as one JSON document in the
 * genericy_config row named target_db. On read, each secret field is blanked and reported only
 * through a matching ...Set flag; on write, blank secrets flagged as set are restored from the
 * stored row, all secrets are encrypted, the flags are stripped, and the SSH tunnel and a trial
 * connection are tried before the row is updated. After a successful update the target JDBC
 * template is pointed at the target data source bean and its previous pool is closed, which is why
 * the application context is kept.
 */
package de.evrilin.genericy.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jcraft.jsch.JSchException;
import com.zaxxer.hikari.HikariDataSource;

import de.evrilin.genericy.component.SshTunnelComponent;
import de.evrilin.genericy.service.EncryptionService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Component
public class TargetDbManager implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(TargetDbManager.class);

    @Autowired
    private NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;

    @Autowired
    private SshTunnelComponent sshTunnelComponent;

    @Autowired
    private EncryptionService encryptionService;

    /**
     * Set by Spring through ApplicationContextAware; refreshTargetDbConfig looks the target data
     * source and template up by name through it.
     */
    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public ResponseEntity<ObjectNode> getTargetJdbcConfiguration()
            throws JsonMappingException, JsonProcessingException {
        String sql = "SELECT value FROM genericy_config WHERE name = 'target_db'";
        // The extractor returns the first column of the first row, or null when there is no
        // target_db row, which becomes 404 below.
        String jdbcConfiguration = genericyConfigDbJdbcTemplate.query(sql, new MapSqlParameterSource(), new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet resultSet) throws SQLException {
                if (resultSet.next()) {
                    return resultSet.getString(1);
                } else {
                    return null;
                }
            }
        });

        if (jdbcConfiguration != null) {
            // secrets are blanked out; only whether each one is set is reported
            ObjectNode config = (ObjectNode) new ObjectMapper().readTree(jdbcConfiguration);
            // Example: a stored password "x" gives passwordSet true and password ""; a stored
            // blank or whitespace-only password gives passwordSet false; an absent password key
            // only adds passwordSet false. The other six secrets follow the same pattern.
            if (config.get("password") != null) {
                config.put("passwordSet", !config.get("password").asText().isBlank());
                config.put("password", "");
            } else {
                config.put("passwordSet", false);
            }
            if (config.get("sshPassword") != null) {
                config.put("sshPasswordSet", !config.get("sshPassword").asText().isBlank());
                config.put("sshPassword", "");
            } else {
                config.put("sshPasswordSet", false);
            }
            if (config.get("sshPrivateKey") != null) {
                config.put("sshPrivateKeySet", !config.get("sshPrivateKey").asText().isBlank());
                config.put("sshPrivateKey", "");
            } else {
                config.put("sshPrivateKeySet", false);
            }
            if (config.get("sshPassphrase") != null) {
                config.put("sshPassphraseSet", !config.get("sshPassphrase").asText().isBlank());
                config.put("sshPassphrase", "");
            } else {
                config.put("sshPassphraseSet", false);
            }
            if (config.get("sshProxyJumpPassword") != null) {
                config.put("sshProxyJumpPasswordSet", !config.get("sshProxyJumpPassword").asText().isBlank());
                config.put("sshProxyJumpPassword", "");
            } else {
                config.put("sshProxyJumpPasswordSet", false);
            }
            if (config.get("sshProxyJumpPrivateKey") != null) {
                config.put("sshProxyJumpPrivateKeySet", !config.get("sshProxyJumpPrivateKey").asText().isBlank());
                config.put("sshProxyJumpPrivateKey", "");
            } else {
                config.put("sshProxyJumpPrivateKeySet", false);
            }
            if (config.get("sshProxyJumpPassphrase") != null) {
                config.put("sshProxyJumpPassphraseSet", !config.get("sshProxyJumpPassphrase").asText().isBlank());
                config.put("sshProxyJumpPassphrase", "");
            } else {
                config.put("sshProxyJumpPassphraseSet", false);
            }
            return ResponseEntity.ok(config);
        }
        return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }

    public ResponseEntity<?> putTargetJdbcConfiguration(@RequestBody ObjectNode body)
            throws JsonMappingException, JsonProcessingException, JSchException {
        // The read call blanks the secrets: one sent back blank with its ...Set flag true keeps the stored secret
        String storedConfiguration = genericyConfigDbJdbcTemplate.queryForObject("SELECT value FROM genericy_config WHERE name = 'target_db'",
                new MapSqlParameterSource(), String.class);
        JsonNode stored = new ObjectMapper().readTree(storedConfiguration);
        for (String secret : List.of("password", "sshPassword", "sshPrivateKey", "sshPassphrase", "sshProxyJumpPassword",
                "sshProxyJumpPrivateKey", "sshProxyJumpPassphrase")) {
            // path yields a missing node instead of null, so an absent field counts as empty and
            // an absent flag as false; a secret is restored only when it arrives empty and its
            // flag is true.
            if (body.path(secret).asText().isEmpty() && body.path(secret + "Set").asBoolean()) {
                // Stored secrets are encrypted, so the restored one is decrypted here and
                // encrypted again below along with the newly sent ones.
                body.put(secret, encryptionService.decrypt(stored.path(secret).asText()));
            }
        }
        // These plain values are read before the encryption step, since the trial connection needs
        // the unencrypted password.
        boolean activateSsh = body.get("sshConnectionActive").asBoolean();
        String jdbcUrl = body.get("jdbcUrl").asText();
        String username = body.get("username").asText();
        String password = body.get("password").asText();
        String driver = body.get("driverClassName").asText();

        // Each secret present in the body is replaced by its encrypted form; the two private keys
        // are trimmed before encryption.
        if (body.get("password") != null) {
            body.put("password", encryptionService.encrypt(body.get("password").asText()));
        }
        if (body.get("sshPassword") != null) {
            body.put("sshPassword", encryptionService.encrypt(body.get("sshPassword").asText()));
        }
        if (body.get("sshPrivateKey") != null) {
            body.put("sshPrivateKey", encryptionService.encrypt(body.get("sshPrivateKey").asText().trim()));
        }
        if (body.get("sshPassphrase") != null) {
            body.put("sshPassphrase", encryptionService.encrypt(body.get("sshPassphrase").asText()));
        }
        if (body.get("sshProxyJumpPassword") != null) {
            body.put("sshProxyJumpPassword",
                    encryptionService.encrypt(body.get("sshProxyJumpPassword").asText()));
        }
        if (body.get("sshProxyJumpPrivateKey") != null) {
            body.put("sshProxyJumpPrivateKey",
                    encryptionService.encrypt(body.get("sshProxyJumpPrivateKey").asText().trim()));
        }
        if (body.get("sshProxyJumpPassphrase") != null) {
            body.put("sshProxyJumpPassphrase",
                    encryptionService.encrypt(body.get("sshProxyJumpPassphrase").asText()));
        }
        // The ...Set flags only serve the read side and are removed so they are not stored with
        // the config.
        body.remove("passwordSet");
        body.remove("sshPasswordSet");
        body.remove("sshPrivateKeySet");
        body.remove("sshPassphraseSet");
        body.remove("sshProxyJumpPasswordSet");
        body.remove("sshProxyJumpPrivateKeySet");
        body.remove("sshProxyJumpPassphraseSet");

        // Captured before the tunnel is touched, so a later failure can tell whether a previously
        // running tunnel must be rebuilt from the stored row.
        boolean sshConnectionActive = sshTunnelComponent.isSshConnectionActive();

        if (activateSsh) {
            // The old tunnel is closed before the new config is loaded and opened.
            sshTunnelComponent.closeTunnel();
            sshTunnelComponent.loadConfig(body);
            try {
                sshTunnelComponent.setupTunnel();
            } catch (JSchException e) {
                log.error("Failed to setup SSH tunnel: {}", e.getMessage());
                // restore the previously stored tunnel
                if (sshConnectionActive) {
                    sshTunnelComponent.loadConfigFromDb();
                    // If rebuilding the old tunnel throws as well, that JSchException leaves the
                    // method through its throws clause.
                    sshTunnelComponent.setupTunnel();
                }
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
        }

        // The trial connection runs after the tunnel step; on failure the previous tunnel is
        // restored as in the branch above and nothing is written.
        if (!testDatabaseConnection(jdbcUrl, username, password, driver)) {
            if (activateSsh && sshConnectionActive) {
                sshTunnelComponent.closeTunnel();
                sshTunnelComponent.loadConfigFromDb();
                sshTunnelComponent.setupTunnel();
            }
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }

        // A plain UPDATE changes only an existing target_db row; 0 updated rows leads to the
        // RuntimeException below.
        String sql = "UPDATE genericy_config SET value = :value WHERE name = 'target_db'";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("value", body.toString());
        int result = genericyConfigDbJdbcTemplate.update(sql, parameter);
        if (result > 0) {
            refreshTargetDbConfig();
            return ResponseEntity.ok().build();
        } else {
            throw new RuntimeException("Failed to update target database configuration");
        }
    }

    /**
     * Points the shared target JDBC template at the bean named genericyTargetDbDataSource, then
     * closes the previous data source if it is a Hikari pool so its connections are released. The
     * swap comes before the close so the template is not left holding a closed pool.
     */
    private void refreshTargetDbConfig() {
        DataSource targetDbDataSource =
                (DataSource) applicationContext.getBean("genericyTargetDbDataSource");
        NamedParameterJdbcTemplate targetDbJdbcTemplate =
                (NamedParameterJdbcTemplate) applicationContext.getBean("genericyTargetDbJdbcTemplate");
        DataSource oldDataSource = targetDbJdbcTemplate.getJdbcTemplate().getDataSource();
        targetDbJdbcTemplate.getJdbcTemplate().setDataSource(targetDbDataSource);
        if (oldDataSource instanceof HikariDataSource oldPool) {
            oldPool.close();
        }
    }

    /**
     * SimpleDriverDataSource hands out unpooled connections and JdbcTemplate closes the one it
     * uses, so nothing is left open after the single SELECT 1 probe; any exception, such as an
     * unknown driver class or a refused login, is logged and counts as failure.
     */
    private boolean testDatabaseConnection(String jdbcUrl, String username, String password,
            String driverClassName) {
        try {
            DataSource dataSource = DataSourceBuilder.create().type(SimpleDriverDataSource.class).url(jdbcUrl).username(username)
                    .password(password).driverClassName(driverClassName).build();
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            jdbcTemplate.queryForObject("SELECT 1", Integer.class);
        } catch (Exception e) {
            log.error("Connection to target database failed: {}", e.getMessage());
            return false;
        }
        return true;
    }
}
