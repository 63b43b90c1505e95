/*
 * Supplies the data source for the target database described by the target_db JSON row of the
 * config database. The data source bean is lazy and prototype-scoped, so each lookup reads the row
 * again, decrypts the stored secrets, checks the connection with a throwaway SELECT 1 and only
 * then builds a new DataSource. Any failure along this path ends in a RuntimeException.
 */
package de.evrilin.genericy.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.service.EncryptionService;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

@Configuration
public class GenericyTargetDb {

    private static final Logger log = LoggerFactory.getLogger(GenericyTargetDb.class);

    @Autowired
    private EncryptionService encryptionService;

    private final NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;
    private final ObjectMapper objectMapper;

    @Autowired
    GenericyTargetDb(@Qualifier("genericyConfigDbJdbcTemplate") NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate,
            ObjectMapper objectMapper) {
        this.genericyConfigDbJdbcTemplate = genericyConfigDbJdbcTemplate;
        this.objectMapper = objectMapper;
    }

    @Lazy
    @Scope(value = "prototype")
    @Bean(name = "genericyTargetDbDataSource")
    public DataSource dataSource() throws JsonMappingException, JsonProcessingException {
        log.info("Reloading targetDbDataSource...");
        try {
            // Only the first row's value is used; no row leaves targetDbConfig null and falls
            // through to the exception at the end.
            String targetDbConfig = genericyConfigDbJdbcTemplate.query("SELECT value FROM genericy_config WHERE name = 'target_db'",
                    new MapSqlParameterSource(), (ResultSetExtractor<String>) rs -> {
                        if (rs.next()) {
                            return rs.getString(1);
                        }
                        return null;
                    });

            if (targetDbConfig != null) {
                ObjectNode node = (ObjectNode) objectMapper.readTree(targetDbConfig);

                // Decrypt stored secrets
                node.put("password", node.get("password") != null ? encryptionService.decrypt(node.get("password").asText()) : "");
                // Like password, each SSH secret is replaced by its plain text, or by "" when the
                // key is absent, so none of these keys holds null afterwards.
                node.put("sshPassword", node.get("sshPassword") != null ? encryptionService.decrypt(node.get("sshPassword").asText()) : "");
                node.put("sshPrivateKey", node.get("sshPrivateKey") != null ? encryptionService.decrypt(node.get("sshPrivateKey").asText()) : "");
                node.put("sshPassphrase", node.get("sshPassphrase") != null ? encryptionService.decrypt(node.get("sshPassphrase").asText()) : "");
                node.put("sshProxyJumpPassword",
                        node.get("sshProxyJumpPassword") != null ? encryptionService.decrypt(node.get("sshProxyJumpPassword").asText()) : "");
                node.put("sshProxyJumpPrivateKey",
                        node.get("sshProxyJumpPrivateKey") != null ? encryptionService.decrypt(node.get("sshProxyJumpPrivateKey").asText()) : "");
                node.put("sshProxyJumpPassphrase",
                        node.get("sshProxyJumpPassphrase") != null ? encryptionService.decrypt(node.get("sshProxyJumpPassphrase").asText()) : "");

                log.debug("targetDbNode jdbcUrl: {}", node.get("jdbcUrl"));

                // jdbcUrl, username and driverClassName are required: a missing key gives null,
                // and the NullPointerException is caught below. A failed test returns false, which
                // also ends in the thrown exception.
                if (testDatabaseConnection(node.get("jdbcUrl").asText(), node.get("username").asText(), node.get("password").asText(),
                        node.get("driverClassName").asText())) {
                    DataSourceBuilder<?> dataSourceBuilder = DataSourceBuilder.create();
                    dataSourceBuilder.url(node.get("jdbcUrl").asText());
                    dataSourceBuilder.username(node.get("username").asText());
                    dataSourceBuilder.password(node.get("password").asText());
                    dataSourceBuilder.driverClassName(node.get("driverClassName").asText());

                    // Built without a type, so DataSourceBuilder picks the implementation from the
                    // classpath.
                    return dataSourceBuilder.build();
                }
            }
        } catch (Exception e) {
            // Only the message is logged, and the RuntimeException thrown next carries no cause,
            // so this log line is where the reason appears.
            log.error("Error while fetching targetDbNode: {}", e.getMessage());
        }
        throw new RuntimeException("Error while fetching targetDbNode");
    }

    /**
     * A lazy singleton: it captures one prototype data source when first created and keeps it, so
     * later changes to target_db reach only new lookups of the data source bean.
     */
    @Lazy
    @Bean(name = "genericyTargetDbJdbcTemplate")
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(@Qualifier("genericyTargetDbDataSource") DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Opens a single unpooled connection through SimpleDriverDataSource and runs SELECT 1; any
     * failure, such as a wrong driver class, bad credentials or an unreachable host, returns false
     * instead of throwing.
     */
    public boolean testDatabaseConnection(String jdbcUrl, String username, String password, String driverClassName) {
        try {
            DataSource testDataSource = DataSourceBuilder.create().type(SimpleDriverDataSource.class).url(jdbcUrl).username(username)
                    .password(password).driverClassName(driverClassName).build();

            JdbcTemplate jdbcTemplate = new JdbcTemplate(testDataSource);
            jdbcTemplate.queryForObject("SELECT 1", Integer.class);

            return true;
        } catch (Exception e) {
            log.error("Connection to target database failed: {}", e.getMessage());
            return false;
        }
    }
}
