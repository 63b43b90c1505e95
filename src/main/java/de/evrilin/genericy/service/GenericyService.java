/*
 * Runs SQL through Spring's named-parameter JDBC templates on two databases chosen by an int: 0 is
 * the target database and every other value is the config database. fetch, fetchOne and the
 * statement lookups all go through query, which turns each row into a JSON object and caps target
 * reads at the license's row limit. execute runs updates and turns most data-access failures into
 * status 420. putStatement writes each new revision of a stored statement, with a JSON snapshot,
 * in one transaction. getStatementByNameAndType needs a request bound to the current thread,
 * because it reads the HTTP method.
 */
package de.evrilin.genericy.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.error.HttpStatusException;
import de.evrilin.genericy.license.LicenseManager;
import de.evrilin.genericy.manager.GenericyOpenapiManager;
import de.evrilin.genericy.repository.QueryResult;
import de.evrilin.genericy.repository.RepositoryException;
import de.evrilin.genericy.repository.StoredStatement;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs SQL on the target database (db 0) or on the config database (db 1), and keeps the stored
 * statements with their revisions in the config database.
 */
@Service
public class GenericyService {

    private static final Logger log = LoggerFactory.getLogger(GenericyService.class);

    /**
     * Non-standard HTTP status that fetch and execute give for SQL errors; the tests expect 420.
     */
    private static final int CUSTOM_GENERIC_SQL_ERROR = 420;

    /**
     * Shared by the lookups and the insert; its order must match the VALUES list in putStatement.
     */
    private static final String STATEMENT_COLUMNS = "id, revision, name, sql_statement, access_control_method, openapi_tag, released";

    private final NamedParameterJdbcTemplate genericyTargetDbJdbcTemplate;
    private final NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;
    private final ObjectMapper objectMapper;

    public GenericyService(
            @Lazy @Qualifier("genericyTargetDbJdbcTemplate") NamedParameterJdbcTemplate genericyTargetDbJdbcTemplate,
            @Qualifier("genericyConfigDbJdbcTemplate") NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate,
            ObjectMapper objectMapper) {
        this.genericyTargetDbJdbcTemplate = genericyTargetDbJdbcTemplate;
        this.genericyConfigDbJdbcTemplate = genericyConfigDbJdbcTemplate;
        this.objectMapper = objectMapper;
    }

    private NamedParameterJdbcTemplate template(int db) {
        // Only 0 selects the target database; 1 and any other number fall through to the config
        // database.
        return db == 0 ? genericyTargetDbJdbcTemplate : genericyConfigDbJdbcTemplate;
    }

    /**
     * Returns one object per row, keyed by column label. On the target database at most the
     * license's row limit is read, when one is set.
     */
    public ArrayNode fetch(String sql, MapSqlParameterSource parameters, int db) throws HttpStatusException {
        try {
            return query(sql, parameters, db);
        } catch (DataAccessException e) {
            log.error("Error fetching [{}]: {}", sql, e.getMessage());
            // The most specific cause's message is passed on, so the database's own error text
            // reaches the caller.
            throw new HttpStatusException(e.getMostSpecificCause().getMessage(), CUSTOM_GENERIC_SQL_ERROR);
        }
    }

    /**
     * Returns the first row, or null when there is none.
     */
    public ObjectNode fetchOne(String sql, MapSqlParameterSource parameters, int db) {
        // There is no error mapping here: a DataAccessException passes through unchanged, unlike
        // in fetch.
        ArrayNode rows = query(sql, parameters, db);
        return rows.isEmpty() ? null : (ObjectNode) rows.get(0);
    }

    private ArrayNode query(String sql, MapSqlParameterSource parameters, int db) {
        // The limit applies only to db 0; config reads are never capped, and a null limit reads
        // every row.
        Integer maxRows = db == 0 ? LicenseManager.getMaxRows() : null;
        return template(db).query(sql, parameters, (ResultSetExtractor<ArrayNode>) rs -> {
            ArrayNode rows = JsonNodeFactory.instance.arrayNode();
            ResultSetMetaData metaData = rs.getMetaData();
            // The size check runs before rs.next(), so no row past the limit is fetched. With a
            // limit of 2 and 5 rows, next() is called twice, and the third check stops the loop.
            while ((maxRows == null || rows.size() < maxRows) && rs.next()) {
                ObjectNode row = rows.addObject();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Keys are column labels, so an alias wins over the column name, and a
                    // repeated label overwrites the earlier value in the same row. SQL NULL ends
                    // up as a JSON null node.
                    row.set(metaData.getColumnLabel(i), objectMapper.valueToTree(rs.getObject(i)));
                }
            }
            return rows;
        });
    }

    /**
     * Returns the number of affected rows. Bad grammar and duplicate keys are left to the caller.
     */
    public int execute(String sql, MapSqlParameterSource parameters, int db) throws HttpStatusException {
        try {
            return template(db).update(sql, parameters);
        } catch (BadSqlGrammarException | DuplicateKeyException e) {
            // Bad grammar and duplicate keys propagate as Spring exceptions instead of becoming
            // status 420.
            throw e;
        } catch (DataAccessException e) {
            log.error("Error executing [{}]: {}", sql, e.getMessage());
            throw new HttpStatusException(e.getMostSpecificCause().getMessage(), CUSTOM_GENERIC_SQL_ERROR);
        }
    }

    public void runConfigDbSqlScript(Resource script) throws SQLException {
        // Takes its own connection from the config data source and closes it once the script has
        // run. ScriptUtils splits the script on semicolons.
        try (Connection connection = genericyConfigDbJdbcTemplate.getJdbcTemplate().getDataSource().getConnection()) {
            ScriptUtils.executeSqlScript(connection, script);
        }
    }

    public void logExecution(StoredStatement statement, ObjectNode valuesAndTypes) {
        log.info("Executed statement {} ({} revision {}) with {}", statement.getName(), statement.getStatementId(),
                statement.getRevision(), valuesAndTypes);
    }

    /**
     * Returns all statements, or only the released ones.
     */
    public List<StoredStatement> getStatements(boolean all) {
        // Results are ordered by name; without all, only rows with released = 1 come back.
        return getStatements("SELECT " + STATEMENT_COLUMNS + " FROM GENERICY_STATEMENT"
                + (all ? "" : " WHERE released = 1") + " ORDER BY name", new MapSqlParameterSource());
    }

    private List<StoredStatement> getStatements(String sql, MapSqlParameterSource parameters) {
        List<StoredStatement> statements = new ArrayList<>();
        // Always reads the config database, db 1, so no row limit applies.
        for (var row : query(sql, parameters, 1)) {
            // asText turns a SQL NULL into the text null for id, name and sql, while textValue
            // keeps a real null for the access control method and the tag.
            statements.add(new StoredStatement(row.get("id").asText(), row.get("revision").asInt(), row.get("name").asText(),
                    row.get("sql_statement").asText(), row.get("access_control_method").textValue(),
                    row.get("openapi_tag").textValue(), row.get("released").asInt()));
        }
        return statements;
    }

    private List<StoredStatement> getStatementsByName(String name, boolean all) {
        // Several rows can share a name, one per statement type, which is why a list is returned.
        return getStatements("SELECT " + STATEMENT_COLUMNS + " FROM GENERICY_STATEMENT WHERE name = :name"
                + (all ? "" : " AND released = 1"), new MapSqlParameterSource("name", name));
    }

    /**
     * Returns the statement of that name whose type matches the HTTP method of the current
     * request, or null.
     */
    public StoredStatement getStatementByNameAndType(String name, boolean all) {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, which is why the tests bind a mock request first.
        String method = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getMethod();
        for (StoredStatement statement : getStatementsByName(name, all)) {
            // The first statement whose mapped HTTP method equals the request's, ignoring case,
            // wins. A type missing from typeMap never matches. In the tests, a GET on x_artists
            // picks its select statement.
            if (method.equalsIgnoreCase(GenericyOpenapiManager.typeMap.get(statement.getType()))) {
                return statement;
            }
        }
        return null;
    }

    /**
     * Creates the statement when the payload has no id, else updates it as a new revision. Returns
     * the number of changed statements: 0 for an unknown id.
     */
    @Transactional
    public int putStatement(ObjectNode payload) throws HttpStatusException {
        // path() gives a missing node whose asText is empty, so absent and blank fields are both
        // refused here with 400.
        if (payload.path("name").asText().isBlank() || payload.path("sql").asText().isBlank()) {
            throw new HttpStatusException("A statement needs a name and sql", HttpStatus.BAD_REQUEST.value());
        }
        // A missing id yields an empty string, which selects the insert branch.
        String id = payload.path("id").asText();
        // textValue keeps null for fields that are absent or not strings; released becomes 0 when
        // absent.
        MapSqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("name", payload.get("name").asText())
                .addValue("sql", payload.get("sql").asText())
                .addValue("access_control_method", payload.path("access_control_method").textValue())
                .addValue("openapi_tag", payload.path("openapi_tag").textValue())
                .addValue("released", payload.path("released").asInt());
        int result;
        if (id.isBlank()) {
            // A new statement gets a random UUID and starts at revision 1.
            id = UUID.randomUUID().toString();
            parameters.addValue("id", id);
            result = execute("INSERT INTO GENERICY_STATEMENT (" + STATEMENT_COLUMNS
                    + ") VALUES (:id, 1, :name, :sql, :access_control_method, :openapi_tag, :released)", parameters, 1);
        } else {
            parameters.addValue("id", id);
            // The revision is raised inside the database. An unknown id matches no row and leaves
            // result at 0, so no revision is written.
            result = execute("UPDATE GENERICY_STATEMENT SET revision = revision + 1, name = :name, sql_statement = :sql,"
                    + " access_control_method = :access_control_method, openapi_tag = :openapi_tag, released = :released WHERE id = :id",
                    parameters, 1);
        }
        // A snapshot is written only when exactly one statement row changed.
        if (result == 1) {
            ObjectNode revision = JsonNodeFactory.instance.objectNode();
            // The snapshot holds every bound value, id included. It is built before statement is
            // added, so it does not contain itself.
            parameters.getValues().forEach((key, value) -> revision.set(key, objectMapper.valueToTree(value)));
            parameters.addValue("statement", revision.toString());
            // Id and the now current revision are copied from the statement row, so the snapshot
            // carries the revision this call produced. For example, an insert followed by two
            // updates stores revision 3 on the last one.
            execute("INSERT INTO GENERICY_STATEMENT_REVISION (id, revision, statement)"
                    + " SELECT id, revision, :statement FROM GENERICY_STATEMENT WHERE id = :id", parameters, 1);
        }
        return result;
    }

    @Transactional
    public int deleteStatement(String id) {
        MapSqlParameterSource parameters = new MapSqlParameterSource("id", id);
        // Revisions are removed before their statement, in the same transaction. The return value
        // counts only statement rows, so it is 0 for an unknown id.
        genericyConfigDbJdbcTemplate.update("DELETE FROM GENERICY_STATEMENT_REVISION WHERE id = :id", parameters);
        return genericyConfigDbJdbcTemplate.update("DELETE FROM GENERICY_STATEMENT WHERE id = :id", parameters);
    }

    /**
     * Returns null without a released api_key statement; else its SQL as key and the column labels
     * it returns as rows.
     */
    public QueryResult getApiKey() throws RepositoryException {
        try {
            // Only released statements with this name count; when there are several, the first one
            // returned is used.
            List<StoredStatement> statements = getStatementsByName(StoredStatement.API_KEY_NAME, false);
            if (statements.isEmpty()) {
                return null;
            }
            String sql = statements.get(0).getSql();
            // Runs on the target database with the parameter named by API_KEY_NAME bound to null,
            // only to read column labels from the metadata. No row is read, and the row limit of
            // query is not involved.
            ArrayNode labels = genericyTargetDbJdbcTemplate.query(sql,
                    new MapSqlParameterSource(StoredStatement.API_KEY_NAME, null), (ResultSetExtractor<ArrayNode>) rs -> {
                        ArrayNode columns = JsonNodeFactory.instance.arrayNode();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            columns.add(rs.getMetaData().getColumnLabel(i));
                        }
                        return columns;
                    });
            return new QueryResult(sql, labels);
        } catch (DataAccessException e) {
            log.error("Error applying API-Key statement: {}", e.getMessage());
            // The cause is logged and then dropped; callers get only a RepositoryException.
            throw new RepositoryException();
        }
    }
}
