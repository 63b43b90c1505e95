/*
 * Backs the admin endpoints: each method turns a request into calls on the service layer or the
 * config-database template, then maps the outcome to a ResponseEntity status and, where needed, a
 * JSON body. Most settings are name/value rows in the genericy_config table, written by upsert and
 * read back by name, so the put and get pairs for settings, license acceptance, allowed origins
 * and contact share those rows. Login puts a "user" attribute of "admin" on the HTTP session, the
 * static checkLogin reads that attribute, and logout invalidates the session. Service failures
 * arrive as HttpStatusException and are mostly answered with that exception's status code.
 */
package de.evrilin.genericy.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.error.HttpStatusException;
import de.evrilin.genericy.license.LicenseManager;
import de.evrilin.genericy.component.AccessControlHeader;
import de.evrilin.genericy.repository.StoredStatement;
import de.evrilin.genericy.service.ErService;
import de.evrilin.genericy.service.GenericyService;
import de.evrilin.genericy.sql.SqlParameterInfo;

import jakarta.servlet.http.HttpSession;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GenericyApiManager {

    private static final Logger log = LoggerFactory.getLogger(GenericyApiManager.class);

    @Autowired
    private GenericyService genericyService;

    @Autowired
    private ErService erService;

    @Autowired
    private AccessControlHeader accessControlHeader;

    @Autowired
    private NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;

    /**
     * Script that insertExampleChinookGenericyStatements runs against the config database; Spring
     * resolves it from the classpath when it injects this field.
     */
    @Value("classpath:insert-example-chinook-genericy-statements.sql")
    private Resource insertSqlExampleChinookGenericyStatements;

    /**
     * A ScriptException from the script run is logged and answered with 404, while an SQLException
     * from getting the data source or connection is rethrown unchecked and leaves the method
     * instead of becoming a status code.
     */
    public ResponseEntity<?> insertExampleChinookGenericyStatements() {
        try {
            genericyService.runConfigDbSqlScript(insertSqlExampleChinookGenericyStatements);
            return ResponseEntity.status(HttpStatus.CREATED).build();
        } catch (ScriptException e) {
            log.error("Error inserting example Chinook Genericy statements", e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        } catch (SQLException e) {
            throw new RuntimeException(
                    "Error getting datatsource/connection for genericy config JDBC Template", e);
        }
    }

    public ResponseEntity<?> getStatements() {
        // Builds {"result":[...]} with one object per stored statement, copying each field as the
        // getters return it and rendering the id with toString; an empty list gives {"result":[]}.
        ObjectNode json = JsonNodeFactory.instance.objectNode();
        ArrayNode resultArray = json.putArray("result");
        List<StoredStatement> results = genericyService.getStatements(true);
        for (StoredStatement r : results) {
            ObjectNode objectNode = resultArray.addObject();
            objectNode.put("id", r.getStatementId().toString());
            objectNode.put("revision", r.getRevision());
            objectNode.put("name", r.getName());
            objectNode.put("sql", r.getSql());
            objectNode.put("type", r.getType());
            objectNode.put("access_control_method", r.getAccessControlMethod());
            objectNode.put("openapi_tag", r.getOpenapiTag());
            objectNode.put("released", r.getReleased());
        }
        return ResponseEntity.ok(json);
    }

    /**
     * Maps the service's result count: exactly 1 gives 201, any other value gives 404, and an
     * HttpStatusException is replayed as its own status with an empty body.
     */
    public ResponseEntity<?> putStatement(ObjectNode payload) {
        try {
            int result = genericyService.putStatement(payload);
            if (result == 1) {
                return ResponseEntity.status(HttpStatus.CREATED).build();
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
            }
        } catch (HttpStatusException s) {
            return ResponseEntity.status(s.getStatusCode()).build();
        }
    }

    /**
     * Same count mapping as putStatement but with 204 on success; there is no catch here, so
     * whatever deleteStatement throws propagates to the caller.
     */
    public ResponseEntity<Void> deleteStatement(String id) {
        int result = genericyService.deleteStatement(id);
        if (result == 1) {
            return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
    }

    /**
     * Each top-level field of the body becomes one upserted genericy_config row holding the
     * field's text; a nested object or array goes through asText, which Jackson renders as an
     * empty string for containers. The loop runs in one transaction when called through the Spring
     * proxy, so the RuntimeException thrown for a failing row rolls back the rows already written
     * and the settings land all or none.
     */
    @Transactional
    public ResponseEntity<Void> putSettings(ObjectNode body) {

        body.fieldNames().forEachRemaining(name -> {
            String value = body.get(name).asText();
            // ON CONFLICT (name) needs name to be unique in genericy_config; :value appears twice
            // and both places take the one bound value.
            String sql = "INSERT INTO genericy_config (name, value) VALUES (:name, :value) ON CONFLICT (name) DO UPDATE SET value = :value";
            MapSqlParameterSource parameter = new MapSqlParameterSource();
            parameter.addValue("name", name);
            parameter.addValue("value", value);
            try {
                genericyService.execute(sql, parameter, 1);
            } catch (HttpStatusException s) {
                throw new RuntimeException("Error putting settings", s);
            }
        });

        return ResponseEntity.status(HttpStatus.CREATED).build();
    }

    /**
     * Returns the stored revision rows for one statement id, newest revision first, wrapped as
     * {"result":[...]}; a service error is answered with its own status and no body.
     */
    public ResponseEntity<?> getStatementHistory(String id) {
        String sql =
                "SELECT id, revision, statement FROM GENERICY_STATEMENT_REVISION WHERE id = :id ORDER BY revision DESC";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("id", id);
        ArrayNode result;
        try {
            result = genericyService.fetch(sql, parameter, 1);
        } catch (HttpStatusException s) {
            return ResponseEntity.status(s.getStatusCode()).build();
        }
        ObjectNode json = JsonNodeFactory.instance.objectNode();
        json.set("result", result);
        return ResponseEntity.ok(json);
    }

    /**
     * Flattens the name/value rows into one object, e.g. rows (theme, dark) and (port, 8080)
     * become {"theme":"dark","port":"8080"}, every value as a string. The query leaves out the
     * admin_key row so the stored key is not returned, and if two rows share a name the later one
     * wins because put overwrites.
     */
    public ResponseEntity<ObjectNode> getSettings() {
        String sql = "SELECT name, value FROM genericy_config WHERE name != 'admin_key'";
        ArrayNode result;
        try {
            result = genericyService.fetch(sql, new MapSqlParameterSource(), 1);
        } catch (HttpStatusException s) {
            return ResponseEntity.status(s.getStatusCode()).build();
        }
        ObjectNode config = JsonNodeFactory.instance.objectNode();
        for (JsonNode r : result)
            config.put(r.get("name").asText(), r.get("value").asText());
        return ResponseEntity.ok(config);
    }

    public ResponseEntity<ObjectNode> getInstanceId() {
        String sql = "SELECT value FROM genericy_config WHERE name = 'instance_id'";
        // fetchOne returns null when there is no instance_id row, which is answered with 400;
        // otherwise the row object keyed by column, {"value":...}, is returned as is.
        ObjectNode instanceId = genericyService.fetchOne(sql, new MapSqlParameterSource(), 1);
        if (instanceId == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
        return ResponseEntity.ok(instanceId);
    }

    /**
     * Static so callers can use it without the bean; it passes only when a session exists and its
     * "user" attribute equals "admin", the value login sets, and otherwise gives 401.
     */
    public static ResponseEntity<?> checkLogin(HttpSession session) {
        if (session != null && session.getAttribute("user") != null
                && session.getAttribute("user").equals("admin")) {
            return ResponseEntity.ok().build();
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }

    public ResponseEntity<?> login(ObjectNode body, HttpSession session) {

        String sql = "SELECT value FROM genericy_config WHERE name = 'admin_key'";
        // The stored admin_key is read as text and compared with equals against the body's
        // admin_key field; on a match the session is marked as admin for checkLogin.
        String adminKey =
                genericyService.fetchOne(sql, new MapSqlParameterSource(), 1).get("value").asText();
        if (adminKey.equals(body.get("admin_key").asText())) {
            session.setAttribute("user", "admin");
            return ResponseEntity.ok().build();
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }

    public ResponseEntity<?> logout(HttpSession session) {
        // Invalidating drops the "user" attribute with the rest of the session, so checkLogin
        // fails for it afterwards.
        session.invalidate();
        return ResponseEntity.ok().build();
    }

    /**
     * LicenseManager decides validity from the config database; a license it does not accept is
     * reported as 404.
     */
    public ResponseEntity<?> checkLicense() {
        if (LicenseManager.isValid(genericyConfigDbJdbcTemplate)) {
            return ResponseEntity.ok().build();
        }
        return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }

    /**
     * Only the presence of the license_accepted row is checked, not the timestamp stored in it.
     */
    public ResponseEntity<?> checkLicenseAgreement() {
        String sql = "SELECT value FROM genericy_config WHERE name = 'license_accepted'";
        ObjectNode value = genericyService.fetchOne(sql, new MapSqlParameterSource(), 1);
        if (value == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        return ResponseEntity.ok().build();
    }

    public ResponseEntity<?> acceptLicenseAgreement() {
        // Acceptance is recorded as epoch milliseconds, so a repeated call overwrites the earlier
        // time through the upsert.
        String value = String.valueOf(System.currentTimeMillis());
        String sql = "INSERT INTO genericy_config (name, value) VALUES ('license_accepted', :value)"
                + " ON CONFLICT (name) DO UPDATE SET value = :value";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("value", value);
        try {
            int result = genericyService.execute(sql, parameter, 1);
            if (result != 1) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
            return ResponseEntity.ok().build();
        } catch (HttpStatusException s) {
            // Unlike putStatement, errors here carry the exception's JSON as the response body.
            return ResponseEntity.status(s.getStatusCode()).body(s.toJson());
        }
    }

    /**
     * Analyzes SQL without storing it: a throwaway StoredStatement with a random id is built only
     * to read its getType result for this SQL, and SqlParameterInfo supplies the parameter names,
     * giving {"type":...,"parameters":[...]}. A missing or null sql field yields 400.
     */
    public ResponseEntity<?> checkSqlStatement(ObjectNode body) {
        if (!body.hasNonNull("sql")) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
        String sql = body.get("sql").asText();
        ObjectNode json = JsonNodeFactory.instance.objectNode();
        json.put("type", new StoredStatement(UUID.randomUUID().toString(), 0, null, sql, null, null, 0).getType());
        ArrayNode parameters = json.putArray("parameters");
        new SqlParameterInfo(sql).getParameterNames().forEach(parameters::add);
        return ResponseEntity.ok(json);
    }

    public ResponseEntity<?> putAllowedOrigins(ObjectNode body) {
        String sql = "INSERT INTO genericy_config (name, value) VALUES ('allowed_origins', :value)"
                + " ON CONFLICT (name) DO UPDATE SET value = :value";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        // The body must carry additionalOrigins; its text is stored trimmed as one value in the
        // allowed_origins row.
        parameter.addValue("value", body.get("additionalOrigins").asText().trim());
        try {
            int result = genericyService.execute(sql, parameter, 1);
            if (result != 1) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
            // The header component is refreshed only after exactly one row was written, so a
            // failed write leaves its origins as they were.
            accessControlHeader.updateAllowedOrigins();
            return ResponseEntity.ok().build();
        } catch (HttpStatusException s) {
            return ResponseEntity.status(s.getStatusCode()).body(s.toJson());
        }
    }

    public ResponseEntity<?> getAllowedOrigins() {
        return ResponseEntity.ok(accessControlHeader.getAllAllowedOrigins());
    }



    public ResponseEntity<?> putContact(ObjectNode body) {
        String sql =
                "INSERT INTO genericy_config (name, value) VALUES ('contact', :value) ON CONFLICT (name) DO UPDATE SET value = :value";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        // The whole body is stored as its JSON text, which getContact parses back into an object.
        parameter.addValue("value", body.toString());
        try {
            int result = genericyService.execute(sql, parameter, 1);
            if (result != 1) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
            return ResponseEntity.ok().build();
        } catch (HttpStatusException s) {
            return ResponseEntity.status(s.getStatusCode()).body(s.toJson());
        }
    }

    public ResponseEntity<?> getContact() {
        String sql = "SELECT value FROM genericy_config WHERE name = 'contact'";
        ObjectNode result = genericyService.fetchOne(sql, new MapSqlParameterSource(), 1);
        if (result != null) {
            String value = result.get("value").asText();
            ObjectNode returnJson = JsonNodeFactory.instance.objectNode();
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The stored text is parsed and cast to an object node; text that does not parse
                // is logged and answered with 400, the same status as a missing contact row.
                returnJson = (ObjectNode) objectMapper.readTree(value);
            } catch (JsonProcessingException e) {
                log.error("Error getting contact", e);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
            return ResponseEntity.ok(returnJson);
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }
}
