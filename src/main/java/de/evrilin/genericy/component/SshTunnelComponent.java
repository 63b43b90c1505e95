/*
 * Opens and keeps an SSH local port forward from localhost:10000 to the target database host,
 * either directly or through a jump host. Settings come from the JSON value of the target_db row
 * in the config database: loadConfigFromDb reads it, loadConfig fills the fields and decrypts the
 * secrets, and setupTunnel opens the sessions; init runs these steps in that order. A scheduled
 * check each minute rebuilds the tunnel when a session has dropped, but only after one setupTunnel
 * has succeeded, since isTunnelActive starts false. closeTunnel disconnects both sessions when the
 * bean is destroyed.
 */
package de.evrilin.genericy.component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.evrilin.genericy.service.EncryptionService;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SshTunnelComponent {

    private static final Logger log = LoggerFactory.getLogger(SshTunnelComponent.class);
    private static final String DEFAULT_TUNNEL_LOCAL_HOST = "localhost";
    /**
     * Parsed with Integer.parseInt in setupTunnel, so it must stay a decimal port string; the
     * tunnel listens on this port for the database traffic.
     */
    public static final String DEFAULT_TUNNEL_LOCAL_PORT = "10000";

    // SSH Tunnel Config
    private boolean sshConnectionActive;
    private boolean sshPrivateKeyActive;
    private boolean sshProxyJumpActive;
    private boolean sshProxyJumpPrivateKeyActive;
    private String sshHost;
    /**
     * Ports are kept as the strings read from JSON and parsed only in setupTunnel, where a
     * non-numeric value throws NumberFormatException.
     */
    private String sshPort;
    private String sshUsername;
    /**
     * Holds decrypted plain text after loadConfig, or "" when the JSON has no sshPassword key.
     */
    private String sshPassword;
    private String sshPrivateKey;
    private String sshPassphrase;

    private final String localHost = DEFAULT_TUNNEL_LOCAL_HOST;

    private final String localPort = DEFAULT_TUNNEL_LOCAL_PORT;

    private String remoteHost;
    private String remotePort;

    // ProxyJump Host Config
    private String sshProxyJumpHost;
    private String sshProxyJumpPort;
    private String sshProxyJumpUsername;
    private String sshProxyJumpPassword;
    private String sshProxyJumpPrivateKey;
    private String sshProxyJumpPassphrase;

    /**
     * Session to the SSH host, opened either straight to sshHost or to the local end of the jump
     * session's forward; the jump session is only set when sshProxyJumpActive is true.
     */
    private Session session;
    private Session sshProxyJumpSession;

    /**
     * True only once setupTunnel has finished every connect and forward; the scheduled check does
     * nothing while it is false.
     */
    private boolean isTunnelActive = false;

    private final NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;
    private final ObjectMapper objectMapper;

    @Autowired
    private EncryptionService encryptionService;

    @Autowired
    public SshTunnelComponent(@Qualifier("genericyConfigDbJdbcTemplate") NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate,
            ObjectMapper objectMapper) {
        this.genericyConfigDbJdbcTemplate = genericyConfigDbJdbcTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * Turns any checked failure into a RuntimeException; if no target_db row exists, loadConfig is
     * skipped and setupTunnel returns at once because sshConnectionActive is still false.
     */
    public void init() {
        try {
            loadConfigFromDb();
            setupTunnel();
        } catch (Exception e) {
            throw new RuntimeException("Failed to setup SSH Tunnel", e);
        }
    }

    public void setupTunnel() throws JSchException {
        if (!sshConnectionActive)
            return;
        // Cleared first, so a failure part way through leaves the tunnel marked inactive.
        isTunnelActive = false;
        JSch jsch = new JSch();
        java.util.Properties config = new java.util.Properties();
        config.put("StrictHostKeyChecking", "no");
        config.put("ServerAliveInterval", "60");

        if (sshProxyJumpActive) {
            // JSch Connection to Proxy Host
            sshProxyJumpSession = configureSession(jsch, sshProxyJumpUsername, sshProxyJumpHost, Integer.parseInt(sshProxyJumpPort),
                    sshProxyJumpPrivateKey, sshProxyJumpPassword,
                    sshProxyJumpPassphrase, config);
            // The jump session must be connected before it can forward; setPortForwardingL with
            // port 0 then binds a free local port chosen at run time, and the returned number is
            // where the second session connects, so the SSH host is reached as localhost plus that
            // port.
            sshProxyJumpSession.connect();

            // Port Forwarding from Proxy Host to SSH Host
            final int PROXY_LOCAL_PORT = sshProxyJumpSession.setPortForwardingL(0, sshHost, Integer.parseInt(sshPort));

            // JSch Connection to SSH Host via Proxy Host
            session = configureSession(jsch, sshUsername, DEFAULT_TUNNEL_LOCAL_HOST, PROXY_LOCAL_PORT, sshPrivateKey, sshPassword, sshPassphrase,
                    config);
            // Once connected, the forward below lets a client on localhost:10000 reach
            // remoteHost:remotePort as resolved from the SSH host, e.g. with remotePort 5432 it
            // reaches port 5432 on remoteHost.
            session.connect();

            // Port Forwarding from localhost to the remote host via SSH Host and Proxy Host
            session.setPortForwardingL(Integer.parseInt(localPort), remoteHost, Integer.parseInt(remotePort));

        } else {
            // JSch Connection to SSH Host
            session = configureSession(jsch, sshUsername, sshHost, Integer.parseInt(sshPort), sshPrivateKey, sshPassword, sshPassphrase, config);
            // Without a jump host the session connects straight to sshHost:sshPort and sets up the
            // same local forward.
            session.connect();

            // Port Forwarding from localhost to the remote host via SSH Host
            session.setPortForwardingL(Integer.parseInt(localPort), remoteHost, Integer.parseInt(remotePort));
        }

        log.info("SSH Tunnel established" + (sshProxyJumpActive ? " via ProxyJump" : ""));
        isTunnelActive = true;
    }

    /**
     * Builds an unconnected session on the given JSch instance; a non-empty private key wins over
     * the password, and the key is registered on the JSch object under the user name, so that
     * instance offers it to every session it opens. If both key and password are empty, no
     * credential is set here.
     */
    private Session configureSession(JSch jsch, String user, String host, int port, String privateKey, String password, String passphrase,
            java.util.Properties config) throws JSchException {
        Session session = jsch.getSession(user, host, port);
        if (privateKey != null && !privateKey.isEmpty()) {
            // An empty or null passphrase is passed as null, the form JSch takes for a key without
            // a passphrase.
            jsch.addIdentity(user, privateKey.getBytes(), null, (passphrase != null && !passphrase.isEmpty()) ? passphrase.getBytes() : null);
        } else if (password != null && !password.isEmpty()) {
            session.setPassword(password);
        }
        session.setConfig(config);
        return session;
    }

    /**
     * Reads fields by fixed JSON names: a required key that is missing makes get return null and
     * throws NullPointerException, while the two password keys fall back to "" when absent.
     * Secrets arrive encrypted and are decrypted here through EncryptionService. Returns early for
     * SQLite or when sshConnectionActive is false, leaving the other fields as they were.
     */
    public void loadConfig(ObjectNode sshConfig) {
        // SQLite needs no SSH tunnel
        if (sshConfig.get("driverClassName").asText().equals("org.sqlite.JDBC")) {
            sshConnectionActive = false;
            return;
        }

        sshConnectionActive = sshConfig.get("sshConnectionActive").asBoolean();

        if (!sshConnectionActive) {
            return;
        }

        sshHost = sshConfig.get("sshHost").asText();
        sshPort = sshConfig.get("sshPort").asText();
        sshUsername = sshConfig.get("sshUsername").asText();

        sshPrivateKeyActive = sshConfig.get("sshPrivateKeyActive").asBoolean();

        if (!sshPrivateKeyActive) {
            sshPassword = sshConfig.get("sshPassword") != null ? encryptionService.decrypt(sshConfig.get("sshPassword").asText()) : "";
        } else {
            sshPrivateKey = encryptionService.decrypt(sshConfig.get("sshPrivateKey").asText());
            sshPassphrase = encryptionService.decrypt(sshConfig.get("sshPassphrase").asText());
        }
        remoteHost = sshConfig.get("sshRemoteHost").asText();
        remotePort = sshConfig.get("sshRemotePort").asText();

        sshProxyJumpActive = sshConfig.get("sshProxyJumpActive").asBoolean();

        if (sshProxyJumpActive) {
            sshProxyJumpHost = sshConfig.get("sshProxyJumpHost").asText();
            sshProxyJumpPort = sshConfig.get("sshProxyJumpPort").asText();
            sshProxyJumpUsername = sshConfig.get("sshProxyJumpUsername").asText();

            sshProxyJumpPrivateKeyActive = sshConfig.get("sshProxyJumpPrivateKeyActive").asBoolean();

            if (!sshProxyJumpPrivateKeyActive) {
                sshProxyJumpPassword = sshConfig.get("sshProxyJumpPassword") != null
                        ? encryptionService.decrypt(sshConfig.get("sshProxyJumpPassword").asText())
                        : "";
            } else {
                sshProxyJumpPrivateKey = encryptionService.decrypt(sshConfig.get("sshProxyJumpPrivateKey").asText());
                sshProxyJumpPassphrase = encryptionService.decrypt(sshConfig.get("sshProxyJumpPassphrase").asText());
            }
        }
    }

    /**
     * Reads the value column of the target_db row; rs.next() is checked once, so only the first
     * row counts, and no row gives null and loads nothing. The value must be a JSON object, or the
     * cast to ObjectNode fails.
     */
    public void loadConfigFromDb() throws JsonMappingException, JsonProcessingException {
        String targetDbConfig = genericyConfigDbJdbcTemplate.query("SELECT value FROM genericy_config WHERE name = 'target_db'",
                new MapSqlParameterSource(), (ResultSetExtractor<String>) rs -> {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                    return null;
                });

        if (targetDbConfig != null) {
            this.loadConfig((ObjectNode) this.objectMapper.readTree(targetDbConfig));
        }
    }

    /**
     * fixedDelay counts 60,000 ms from the end of one run to the start of the next, so runs never
     * overlap.
     */
    @Scheduled(fixedDelay = 60 * 1000)
    public void checkAndReconnect() {
        if (!isTunnelActive) {
            return;
        }

        try {
            boolean needsReconnect = false;

            // With a jump host, a live jump session leads to a rebuild only when the inner session
            // is down, while a dead jump session closes both first; either way setupTunnel opens
            // new sessions from the stored settings.
            if (sshProxyJumpActive) {

                // Check if ProxyJump Session is connected
                if (sshProxyJumpSession != null && sshProxyJumpSession.isConnected()) {

                    // Check if Session is connected
                    if (session == null || !session.isConnected()) {
                        needsReconnect = true;
                        if (session != null && session.isConnected()) {
                            session.disconnect();
                        }
                    }
                } else {
                    closeSessions();
                    needsReconnect = true;
                }
            } else {

                // Check if Session is connected
                if (session == null || !session.isConnected()) {
                    needsReconnect = true;
                    closeSessions();
                }
            }

            if (needsReconnect) {
                setupTunnel();
            }

        } catch (Exception e) {
            // The error is logged and not rethrown, so the scheduler keeps calling this method.
            log.error("Error reconnecting SSH Tunnel connection: {}", e.getMessage());
            // setupTunnel cleared the flag: set it again, so that the next run tries once more
            isTunnelActive = true;
        }
    }

    /**
     * Disconnects each session that is still connected and skips null or closed ones, so calling
     * it twice does nothing more.
     */
    private void closeSessions() {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
        if (sshProxyJumpSession != null && sshProxyJumpSession.isConnected()) {
            sshProxyJumpSession.disconnect();
        }
    }

    @PreDestroy
    public void closeTunnel() {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
        if (sshProxyJumpSession != null && sshProxyJumpSession.isConnected()) {
            sshProxyJumpSession.disconnect();
        }

        log.info("SSH Tunnel disconnected");
    }

    public boolean isSshConnectionActive() {
        return sshConnectionActive;
    }
}
