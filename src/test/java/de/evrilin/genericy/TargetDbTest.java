package de.evrilin.genericy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.component.SshTunnelComponent;
import de.evrilin.genericy.service.EncryptionService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Changes the target database to the PostgreSQL server that .ci/test starts, directly and through
 * an SSH tunnel to an Apache MINA SSHD server.
 */
class TargetDbTest extends SqliteTestBase {

    @Autowired
    private EncryptionService encryptionService;

    @Autowired
    private SshTunnelComponent sshTunnelComponent;

    @AfterEach
    void restoreChinookCopy() throws Exception {
        targetDbManager.putTargetJdbcConfiguration(sqliteTarget(DIR.resolve("chinook.sqlite")));
    }

    private ObjectNode postgresTarget(String jdbcUrl) {
        return mapper.createObjectNode().put("jdbcUrl", jdbcUrl).put("username", "postgres").put("password", "postgres")
                .put("driverClassName", "org.postgresql.Driver").put("sshConnectionActive", false);
    }

    private int put(ObjectNode target) throws Exception {
        return call("PUT", "/genericy/targetJdbcConfiguration", target.toString()).statusCode();
    }

    private String currentDatabase() throws Exception {
        return genericyService.fetch("SELECT current_database() AS db", new MapSqlParameterSource(), 0).get(0).get("db").asText();
    }

    @Test
    void readAndChangeTheTarget() throws Exception {
        login();
        JsonNode target = json(call("GET", "/genericy/targetJdbcConfiguration", null));
        assertEquals("org.sqlite.JDBC", target.get("driverClassName").asText());
        assertEquals("", target.get("password").asText());
        assertFalse(target.get("passwordSet").asBoolean());

        assertEquals(200, put(postgresTarget("jdbc:postgresql://localhost:55432/genericy?ApplicationName=genericy-target")));
        target = json(call("GET", "/genericy/targetJdbcConfiguration", null));
        assertEquals("", target.get("password").asText());
        assertTrue(target.get("passwordSet").asBoolean());
        String stored = mapper.readTree(genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'target_db'",
                new MapSqlParameterSource(), 1).get("value").asText()).get("password").asText();
        assertNotEquals("postgres", stored);
        assertEquals("postgres", encryptionService.decrypt(stored));
        assertEquals("genericy", currentDatabase());

        // saved back as it was read, with blanked secrets, the target keeps its password
        assertEquals(200, put((ObjectNode) target));
        assertEquals("genericy", currentDatabase());
        // connection tests and replaced pools leave no connection of theirs open
        Thread.sleep(2000);
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:55432/postgres", "postgres", "postgres");
                ResultSet count = connection.createStatement()
                        .executeQuery("SELECT count(*) FROM pg_stat_activity WHERE application_name = 'genericy-target'")) {
            assertTrue(count.next() && count.getInt(1) <= 10, "connections: " + count.getInt(1));
        }

        assertEquals(400, put(postgresTarget("jdbc:postgresql://localhost:1/genericy")));
        assertEquals("genericy", currentDatabase());
    }

    private static SshServer startSshd(int port, KeyPair clientKey) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, clientKey.getPublic()));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        return sshd;
    }

    @Test
    void tunnelWithPasswordPrivateKeyAndProxyJump() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair clientKey = generator.generateKeyPair();
        SshServer sshd = startSshd(0, clientKey);
        try {
            login();
            String sshPort = String.valueOf(sshd.getPort());
            ObjectNode target = postgresTarget("jdbc:postgresql://localhost:" + SshTunnelComponent.DEFAULT_TUNNEL_LOCAL_PORT + "/genericy")
                    .put("sshConnectionActive", true).put("sshHost", "localhost").put("sshPort", sshPort).put("sshUsername", "tunnel")
                    .put("sshPrivateKeyActive", false).put("sshPassword", "secret")
                    .put("sshRemoteHost", "localhost").put("sshRemotePort", "55432").put("sshProxyJumpActive", false);
            assertEquals(200, put(target));
            assertEquals("genericy", currentDatabase());
            assertEquals(400, put(target.deepCopy().put("sshPassword", "wrong")));

            String privateKey = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(clientKey.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            assertEquals(200, put(target.deepCopy().put("sshPrivateKeyActive", true).put("sshPrivateKey", privateKey).put("sshPassphrase", "")));
            assertEquals(200, put(target.put("sshProxyJumpActive", true).put("sshProxyJumpHost", "localhost").put("sshProxyJumpPort", sshPort)
                    .put("sshProxyJumpUsername", "tunnel").put("sshProxyJumpPrivateKeyActive", false).put("sshProxyJumpPassword", "secret")));
            assertEquals("genericy", currentDatabase());

            // a restart opens the tunnel again from the stored settings
            sshTunnelComponent.closeTunnel();
            sshTunnelComponent.init();
            try (Connection connection = DriverManager.getConnection(target.get("jdbcUrl").asText(), "postgres", "postgres")) {
                assertTrue(connection.isValid(5));
            }

            // a reconnect that fails while the SSH server is down is tried again on the next run
            sshd.stop(true);
            Thread.sleep(1000);
            sshTunnelComponent.checkAndReconnect();
            sshd = startSshd(Integer.parseInt(sshPort), clientKey);
            sshTunnelComponent.checkAndReconnect();
            try (Connection connection = DriverManager.getConnection(target.get("jdbcUrl").asText(), "postgres", "postgres")) {
                assertTrue(connection.isValid(5));
            }
        } finally {
            sshTunnelComponent.closeTunnel();
            sshTunnelComponent.loadConfig(sqliteTarget(DIR.resolve("chinook.sqlite")));
            sshd.stop(true);
        }
    }
}
