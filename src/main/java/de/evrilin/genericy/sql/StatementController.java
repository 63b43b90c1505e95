/*
 * Runs stored SQL statements, looked up by name, for read, insert, update and delete requests.
 * Parameters are bound either from key/value segments of the request URL (select, delete) or from
 * the fields of a JSON body (insert, update). Each public method goes through the same steps in
 * order: a license check, the statement lookup, loading API-key auto variables when the statement
 * requires them, binding and converting parameters, running the SQL through GenericyService, and
 * then logging the bound values with their Java types. A suffix on each parameter name, such as
 * __I or __nullable_Boolean, decides how its raw value is converted and whether it may be null.
 * Failures travel as HttpStatusException and become a JSON error response at the end of each
 * public method, and select can also render its rows as CSV.
 */
package de.evrilin.genericy.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import de.evrilin.genericy.error.HttpStatusException;
import de.evrilin.genericy.license.LicenseManager;
import de.evrilin.genericy.repository.QueryResult;
import de.evrilin.genericy.repository.RepositoryException;
import de.evrilin.genericy.repository.StoredStatement;
import de.evrilin.genericy.rest.DataTypeFormat;
import de.evrilin.genericy.service.GenericyService;
import de.evrilin.genericy.service.SqlStatementAnalyzerService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Executes stored SQL statements by name, binding their named parameters from the
 * request URL or from a JSON body.
 */
public class StatementController {
    private static final Logger logger = LoggerFactory.getLogger(StatementController.class);

    /**
     * A non-standard HTTP status used for three kinds of failure: the API-key variable lookup
     * failing with RepositoryException, CSV serialization failing, and the database rejecting the
     * SQL grammar. Clients must accept a status outside the registered range for these cases.
     */
    private static final int CUSTOM_GENERIC_SQL_ERROR = 420;

    /**
     * In the shown code this is used only as an argument to LicenseManager.isFeatureAllowed. The
     * statements themselves run through genericyService.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final GenericyService genericyService;
    private final SqlStatementAnalyzerService sqlAnalyzer;

    public StatementController(GenericyService genericyService, NamedParameterJdbcTemplate jdbcTemplate, SqlStatementAnalyzerService sqlAnalyzer) {
        this.genericyService = genericyService;
        this.jdbcTemplate = jdbcTemplate;
        this.sqlAnalyzer = sqlAnalyzer;
    }

    /**
     * Runs a stored read statement whose parameters come from the URL. Rows are returned as a JSON
     * object {"result": [...]} or, when dataTypeFormat is csv, as text/csv with a header line. The
     * all flag is passed unchanged to the statement lookup and has no other effect here.
     */
    public ResponseEntity<?> select(
            String statementName,
            HttpServletRequest request,
            String apikey,
            DataTypeFormat dataTypeFormat,
            boolean all) {

        // the license check is keyed by the name of the calling method
        if (!LicenseManager.isFeatureAllowed(
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                dataTypeFormat,
                jdbcTemplate)) {
            // The check comes first, so an unlicensed call returns 403 as plain text before any
            // statement is looked up or any parameter is read.
            return ResponseEntity.status(403)
                    .contentType(MediaType.valueOf("text/plain"))
                    .body("License has expired. Please contact the vendor for renewal.");
        }


        // The only field ever set is "result", and the CSV branch later reads the rows back out of
        // it.
        ObjectNode response = JsonNodeFactory.instance.objectNode();

        StoredStatement storedStatement;
        try {
            // A missing statement becomes a 404 HttpStatusException. The catch at the end of this
            // try turns it into the response, so nothing below runs.
            storedStatement = this.genericyService.getStatementByNameAndType(statementName, all);
            if (storedStatement == null) {
                String message = String.format("No statement found for %s", statementName);
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.NOT_FOUND.value());
            }
            String sql = storedStatement.getSql();
            // The access control method decides whether an API key is required. Only the exact
            // value "api_key" makes loadApiKeyVariables look anything up.
            String accessControlMethod = storedStatement.getAccessControlMethod();

            Map<String, Object> apiKeyValueMap;
            try {
                // Any HttpStatusException thrown inside, such as the 401 for a missing key, is not
                // caught here. It reaches the outer catch and keeps its own status code.
                apiKeyValueMap = this.loadApiKeyVariables(apikey, accessControlMethod);
            } catch (RepositoryException e) {
                // A RepositoryException from the key lookup is reported as 420 with the fixed body
                // {"error":"Error applying API-Key Statement"}, not as a status taken from the
                // exception.
                ObjectNode responseBody = JsonNodeFactory.instance.objectNode();
                responseBody.put("error", "Error applying API-Key Statement");
                return ResponseEntity.status(CUSTOM_GENERIC_SQL_ERROR).body(responseBody);
            }
            // Both collections are filled by bindRequestPlaceholders as out-parameters.
            // namedParameters receives the placeholder names found in the SQL, and paramMap
            // receives a value for each bound key, including null for absent nullable
            // placeholders.
            Map<String,Object> paramMap = new HashMap<>();
            List<String> namedParameters = new ArrayList<>();
            // The returned SQL is the same text that was passed in. Binding only fills paramMap
            // and namedParameters, and the statement keeps its named placeholders for the template
            // to resolve.
            sql = this.bindRequestPlaceholders(statementName,sql,request,apiKeyValueMap,paramMap,namedParameters);
            MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode valuesAndTypesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode valuesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode typesObjectNode = JsonNodeFactory.instance.objectNode();
            valuesAndTypesObjectNode.set("values", valuesObjectNode);
            valuesAndTypesObjectNode.set("types", typesObjectNode);
            // Only names that appear as placeholders in the SQL are bound and logged, so extra URL
            // keys end up in paramMap but are ignored. For example, id__I=42 adds 42 to the
            // source, logs values {"id__I":42} and types {"id__I":"java.lang.Short"}, because the
            // integer parser chain tries Short first.
            for (String namedParameter : namedParameters) {
                sqlParameterSource.addValue(namedParameter, paramMap.get(namedParameter));
                valuesObjectNode.set(namedParameter, mapper.valueToTree(paramMap.get(namedParameter)));
                // A null value, which comes from an absent or explicit nullable parameter, is
                // logged with a null type because it has no class to name.
                typesObjectNode.put(namedParameter, paramMap.get(namedParameter) == null ? null : paramMap.get(namedParameter).getClass().getName());
            }
            // Any exception other than HttpStatusException thrown by fetch is not caught in this
            // method and propagates to the caller.
            response.set("result", this.genericyService.fetch(sql, sqlParameterSource, 0));
            // Logging happens only after fetch returns, so a failed read leaves no execution
            // record.
            this.genericyService.logExecution(storedStatement, valuesAndTypesObjectNode);
        } catch (HttpStatusException e) {
            // The exception supplies both the status and the JSON body, so a 404, 401 or 400
            // raised anywhere above reaches the client unchanged.
            return ResponseEntity.status(e.getStatusCode()).body(e.toJson());
        }
        if (dataTypeFormat == DataTypeFormat.csv) {
            CsvMapper csvMapper = new CsvMapper();
            // withArray returns the "result" array stored above, and the CSV rows are written from
            // it.
            ArrayNode arrayNode = response.withArray("result");
            // the header is the union of the field names of all result rows
            CsvSchema.Builder schemaBuilder = CsvSchema.builder();
            if (arrayNode.size() > 0) {
                arrayNode.elements().forEachRemaining(element -> {
                    if (element.isObject()) {
                        element.fieldNames().forEachRemaining(fieldName -> {
                            // Columns keep the order in which names are first seen. Rows
                            // [{"a":1},{"a":2,"b":3}] give columns a,b, and the first row simply
                            // has no value for b. Elements that are not objects add no columns.
                            if (!schemaBuilder.hasColumn(fieldName)) {
                                schemaBuilder.addColumn(fieldName);
                            }
                        });
                    }
                });
            }
            // withHeader makes the column names the first CSV line. With an empty result, the
            // schema has no columns at all.
            CsvSchema schema = schemaBuilder.build().withHeader();
            String csv = null;
            try {
                csv = csvMapper.writerFor(ArrayNode.class).with(schema).writeValueAsString(arrayNode);
            } catch (JsonProcessingException e) {
                String message = String.format("JsonProcessingException: %s", e.getMessage());
                logger.error(message);
                // Unlike the other error paths, this one returns the message as a plain string
                // body rather than a JSON object.
                return ResponseEntity.status(CUSTOM_GENERIC_SQL_ERROR).body(message);
            }
            return ResponseEntity.ok()
                    .contentType(MediaType.valueOf("text/csv"))
                    .body(csv);
        } else {
            // Non-CSV formats all get the JSON object with its "result" field.
            return ResponseEntity.ok(response);
        }
    }

    /**
     * Runs a stored write statement with parameters taken from a JSON body. It answers 201 with no
     * body when at least one row was affected, 400 when none were, and 400 for a duplicate key.
     */
    public ResponseEntity<?> insert(String statementName, ObjectNode body, String apikey, boolean all) {
        // The data type format is passed as null because insert has no output format. The license
        // decision rests on the method name taken from the anonymous class.
        if (!LicenseManager.isFeatureAllowed(
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                null,
                jdbcTemplate)) {
            return ResponseEntity.status(403)
                    .contentType(MediaType.valueOf("text/plain"))
                    .body("License has expired. Please contact the vendor for renewal.");
        }
        try {
            // The lookup and the 404 for an unknown name work exactly as in select.
            StoredStatement storedStatement = this.genericyService.getStatementByNameAndType(statementName, all);
            if (storedStatement == null) {
                String message = String.format("No statement found for %s", statementName);
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.NOT_FOUND.value());
            }
            String sql = storedStatement.getSql();
            String accessControlMethod = storedStatement.getAccessControlMethod();

            Map<String, Object> apiKeyValueMap;
            try {
                // A statement with the api_key access control method needs a key matching an
                // active row. The values found there become auto variables that the body may not
                // set.
                apiKeyValueMap = this.loadApiKeyVariables(apikey, accessControlMethod);
            } catch (RepositoryException e) {
                ObjectNode responseBody = JsonNodeFactory.instance.objectNode();
                responseBody.put("error", "Error applying API-Key Statement");
                return ResponseEntity.status(CUSTOM_GENERIC_SQL_ERROR).body(responseBody);
            }
            Map<String,Object> paramMap = new HashMap<>();
            List<String> namedParameters = new ArrayList<>();
            // Body binding rejects values of the wrong JSON type per suffix, but it does not
            // default missing nullable fields to null. Every placeholder must therefore appear as
            // a body field, or come from the API-key auto variables.
            sql = this.bindBodyPlaceholders(statementName,sql,body,apiKeyValueMap,paramMap,namedParameters);
            MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode valuesAndTypesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode valuesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode typesObjectNode = JsonNodeFactory.instance.objectNode();
            valuesAndTypesObjectNode.set("values", valuesObjectNode);
            valuesAndTypesObjectNode.set("types", typesObjectNode);
            // Builds the parameter source and the values/types log record in the same way as
            // select, in the order the placeholders were found in the SQL.
            for (String namedParameter : namedParameters) {
                sqlParameterSource.addValue(namedParameter, paramMap.get(namedParameter));
                valuesObjectNode.set(namedParameter, mapper.valueToTree(paramMap.get(namedParameter)));
                typesObjectNode.put(namedParameter, paramMap.get(namedParameter) == null ? null : paramMap.get(namedParameter).getClass().getName());
            }
            try {
                // execute returns the number of affected rows, and only that count decides between
                // success and the 400 below.
                int insertedRowCount = this.genericyService.execute(sql, sqlParameterSource, 0);
                // A statement that ran but affected no rows is a client error here, with 400.
                // Update and delete report the same case as 404.
                if (insertedRowCount == 0) {
                    String message = String.format("No rows inserted for statement %s", statementName);
                    logger.error(message);
                    throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                }
                // The execution is logged only when at least one row was affected, because the 400
                // above is thrown first.
                this.genericyService.logExecution(storedStatement, valuesAndTypesObjectNode);
            } catch (BadSqlGrammarException e) {
                // The driver's own message is appended to the full SQL text, and both reach the
                // client in the 420 response body.
                String sqlMessage = e.getSQLException().getMessage();
                String message = String.format("Bad SQL grammar [%s]; %s", sql, sqlMessage);
                logger.error(message);
                throw new HttpStatusException(message, CUSTOM_GENERIC_SQL_ERROR);
            } catch (DuplicateKeyException e) {
                String message = String.format("DuplicateKeyException for statement %s: %s", statementName, e.getMessage());
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
            }
        } catch (HttpStatusException e) {
            return ResponseEntity.status(e.getStatusCode()).body(e.toJson());
        }
        // The 201 response carries no body and no location header.
        return ResponseEntity.status(HttpStatus.CREATED).build();
    }

    /**
     * Runs a stored update statement bound from a JSON body. It returns 204 when rows changed and
     * 404 when the statement matched no rows.
     */
    public ResponseEntity<?> update(String statementName, ObjectNode body, String apikey, boolean all) {
        if (!LicenseManager.isFeatureAllowed(
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                null,
                jdbcTemplate)) {
            return ResponseEntity.status(403)
                    .contentType(MediaType.valueOf("text/plain"))
                    .body("License has expired. Please contact the vendor for renewal.");
        }
        try {
            // The lookup, the API-key step and body binding run exactly as in insert. Only the
            // handling of the row count and the success status differ.
            StoredStatement storedStatement = this.genericyService.getStatementByNameAndType(statementName, all);
            if (storedStatement == null) {
                String message = String.format("No statement found for %s", statementName);
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.NOT_FOUND.value());
            }
            String sql = storedStatement.getSql();
            String accessControlMethod = storedStatement.getAccessControlMethod();

            Map<String, Object> apiKeyValueMap;
            try {
                apiKeyValueMap = this.loadApiKeyVariables(apikey, accessControlMethod);
            } catch (RepositoryException e) {
                ObjectNode responseBody = JsonNodeFactory.instance.objectNode();
                responseBody.put("error", "Error applying API-Key Statement");
                return ResponseEntity.status(CUSTOM_GENERIC_SQL_ERROR).body(responseBody);
            }
            Map<String,Object> paramMap = new HashMap<>();
            List<String> namedParameters = new ArrayList<>();
            sql = this.bindBodyPlaceholders(statementName,sql,body,apiKeyValueMap,paramMap,namedParameters);
            MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode valuesAndTypesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode valuesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode typesObjectNode = JsonNodeFactory.instance.objectNode();
            valuesAndTypesObjectNode.set("values", valuesObjectNode);
            valuesAndTypesObjectNode.set("types", typesObjectNode);
            for (String namedParameter : namedParameters) {
                sqlParameterSource.addValue(namedParameter, paramMap.get(namedParameter));
                valuesObjectNode.set(namedParameter, mapper.valueToTree(paramMap.get(namedParameter)));
                typesObjectNode.put(namedParameter, paramMap.get(namedParameter) == null ? null : paramMap.get(namedParameter).getClass().getName());
            }
            try {
                int updateRowCount = this.genericyService.execute(sql, sqlParameterSource, 0);
                // Zero updated rows is treated as nothing found, 404, which differs from insert's
                // 400.
                if (updateRowCount == 0) {
                    String message = String.format("No rows updated for statement %s", statementName);
                    logger.error(message);
                    throw new HttpStatusException(message, HttpStatus.NOT_FOUND.value());
                }
                this.genericyService.logExecution(storedStatement, valuesAndTypesObjectNode);
            } catch (BadSqlGrammarException e) {
                String sqlMessage = e.getSQLException().getMessage();
                String message = String.format("Bad SQL grammar [%s]; %s", sql, sqlMessage);
                throw new HttpStatusException(message, CUSTOM_GENERIC_SQL_ERROR);
            }
        } catch (HttpStatusException e) {
            return ResponseEntity.status(e.getStatusCode()).body(e.toJson());
        }
        // A successful update returns 204 with an empty body.
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    /**
     * Runs a stored delete statement whose parameters come from URL segments, as in select. It
     * returns 204 when rows were removed and 404 when none matched.
     */
    public ResponseEntity<?> delete(String statementName, HttpServletRequest request, String apikey, boolean all) {
        if (!LicenseManager.isFeatureAllowed(
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                null,
                jdbcTemplate)) {
            return ResponseEntity.status(403)
                    .contentType(MediaType.valueOf("text/plain"))
                    .body("License has expired. Please contact the vendor for renewal.");
        }
        try {
            StoredStatement storedStatement = this.genericyService.getStatementByNameAndType(statementName, all);
            if (storedStatement == null) {
                String message = String.format("No statement found for %s", statementName);
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.NOT_FOUND.value());
            }
            String sql = storedStatement.getSql();
            String accessControlMethod = storedStatement.getAccessControlMethod();

            Map<String, Object> apiKeyValueMap;
            try {
                apiKeyValueMap = this.loadApiKeyVariables(apikey, accessControlMethod);
            } catch (RepositoryException e) {
                ObjectNode responseBody = JsonNodeFactory.instance.objectNode();
                responseBody.put("error", "Error applying API-Key Statement");
                return ResponseEntity.status(CUSTOM_GENERIC_SQL_ERROR).body(responseBody);
            }
            Map<String,Object> paramMap = new HashMap<>();
            List<String> namedParameters = new ArrayList<>();
            // Binding from the URL applies the same suffix rules as select, so typed keys such as
            // id__I are converted before the delete runs.
            sql = this.bindRequestPlaceholders(statementName,sql,request,apiKeyValueMap,paramMap,namedParameters);
            MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode valuesAndTypesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode valuesObjectNode = JsonNodeFactory.instance.objectNode();
            ObjectNode typesObjectNode = JsonNodeFactory.instance.objectNode();
            valuesAndTypesObjectNode.set("values", valuesObjectNode);
            valuesAndTypesObjectNode.set("types", typesObjectNode);
            for (String namedParameter : namedParameters) {
                sqlParameterSource.addValue(namedParameter, paramMap.get(namedParameter));
                valuesObjectNode.set(namedParameter, mapper.valueToTree(paramMap.get(namedParameter)));
                typesObjectNode.put(namedParameter, paramMap.get(namedParameter) == null ? null : paramMap.get(namedParameter).getClass().getName());
            }
            try {
                // The deleted row count alone decides between 204 and 404.
                int deletedRowCount = this.genericyService.execute(sql, sqlParameterSource, 0);
                if (deletedRowCount == 0) {
                    String message = String.format("No rows deleted for statement %s", statementName);
                    logger.error(message);
                    throw new HttpStatusException(message, HttpStatus.NOT_FOUND.value());
                }
                this.genericyService.logExecution(storedStatement, valuesAndTypesObjectNode);
            } catch (BadSqlGrammarException e) {
                String sqlMessage = e.getSQLException().getMessage();
                String message = String.format("Bad SQL grammar [%s]; %s", sql, sqlMessage);
                throw new HttpStatusException(message, CUSTOM_GENERIC_SQL_ERROR);
            }
        } catch (HttpStatusException e) {
            return ResponseEntity.status(e.getStatusCode()).body(e.toJson());
        }
        // A successful delete returns 204 with an empty body.
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    /**
     * For statements of the api key access control method, looks up the row belonging to the
     * given api key and returns the configured columns of it as auto variables.
     */
    private Map<String, Object> loadApiKeyVariables(String apikey, String accessControlMethod) throws HttpStatusException, RepositoryException {
        // Filled only on the api_key path. The caller treats its keys both as values to bind and
        // as names the request may not supply.
        Map<String, Object> valueMap = new HashMap<>();
        // Only statements whose access control method is exactly "api_key" need a key. For any
        // other access control method the key is ignored and an empty map is returned, so nothing
        // is refused as an auto variable.
        if ("api_key".equals(accessControlMethod))  {
            // The key is checked for presence before any lookup, so a missing key gives 401 even
            // if no active key configuration exists.
            if (apikey == null) {
                String message = "No api key provided";
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.UNAUTHORIZED.value());
            } else {
                // Judged by its use below, the QueryResult's key holds the SQL that finds the row
                // for a key, and its rows hold the column names to copy as auto variables. A null
                // result means no such configuration, and the response is 401.
                QueryResult queryResult = this.genericyService.getApiKey();
                if (queryResult == null) {
                    String message = "No active api key found";
                    logger.error(message);
                    throw new HttpStatusException(message, HttpStatus.UNAUTHORIZED.value());
                } else {
                    String sql = queryResult.getKey();
                    ArrayNode rows = queryResult.getRows();
                    MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
                    // The caller's key is bound to the :api_key placeholder of the lookup SQL, so
                    // that SQL must declare exactly that name.
                    mapSqlParameterSource.addValue("api_key", apikey);
                    ObjectNode row = this.genericyService.fetchOne(sql, mapSqlParameterSource,0);
                    // No row for the given key gives 401, the same as a missing configuration, so
                    // the response does not reveal which of the two failed.
                    if (row == null) {
                        String message = "No active api key found";
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.UNAUTHORIZED.value());
                    }
                    // Each configured column name is read as text. Names that the fetched row
                    // lacks are skipped, so they become neither auto variables nor forbidden
                    // request keys.
                    for (int i = 0; i < rows.size(); i++) {
                        String variableName = rows.get(i).asText();
                        if (row.has(variableName)) {
                            Object value;
                            // JSON integers become Integer or Long, doubles become Double and
                            // booleans become Boolean. These types matter only for the map's keys,
                            // because both binders later store each value's toString.
                            if (row.get(variableName).isInt()) {
                                value =row.get(variableName).asInt();
                            } else if (row.get(variableName).isLong()) {
                                value =row.get(variableName).asLong();
                            } else if (row.get(variableName).isDouble()) {
                                value =row.get(variableName).asDouble();
                            } else if (row.get(variableName).isBoolean()) {
                                value =row.get(variableName).asBoolean();
                            } else {
                                // Every other node kind falls back to its text. A JSON null column
                                // yields the string "null", and a decimal held as BigDecimal
                                // yields its digits.
                                value =row.get(variableName).asText();
                            }
                            valueMap.put(variableName, value);
                        }
                    }
                }
            }
        }

        return valueMap;
    }

    /**
     * Binds the named parameters from the request URL, whose part after "/statementName/" holds
     * alternating key and value segments. The suffix of a key selects the type of its value.
     */
    private String bindRequestPlaceholders(String statementName, String sql, HttpServletRequest request, Map<String, Object> apiKeyValueMap, Map<String,Object> paramMap, List<String> namedParameters) throws HttpStatusException {
        // The parameter names are taken from the statement's SQL, and the URL is then matched
        // against them.
        SqlParameterInfo sqlParameterInfo = new SqlParameterInfo(sql);
        namedParameters.addAll(sqlParameterInfo.getParameterNames());
        // The full request URL is used, so the statement name must appear in it as a path segment
        // surrounded by slashes.
        String requestUrl = request.getRequestURL().toString();
        // For ".../orders/id__I/42/flag__B/true" with the name "orders", the split gives the
        // prefix and "id__I/42/flag__B/true". When the name does not appear between slashes, or
        // appears more than once, the length is not 2 and no URL values are bound.
        String[] splits = requestUrl.split(String.format("/%s/", statementName));
        if (splits.length == 2) {
            // String.split drops trailing empty strings, so a URL ending in "/orders/" leaves one
            // part and binds nothing. Four segments give two key/value pairs.
            String[] keyValuePairs = splits[1].split("/");
            // A key without a value, as in ".../orders/id__I", gives an odd segment count and a
            // 400 before anything is bound.
            if (keyValuePairs.length % 2 != 0) {
                String message = String.format("Invalid number of keyValuePairs in requestUrl for statement %s: %s", statementName, requestUrl);
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
            }
            // Even indices are keys and the following odd indices are their values. A key that
            // appears twice keeps the value of its last occurrence, because paramMap.put replaces
            // the earlier one.
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                String key = keyValuePairs[i];
                // Auto variables exist only for statements of the api_key access control method.
                // For other statements the map is empty and no key is refused here.
                if (apiKeyValueMap.containsKey(key)) {
                    String message = String.format("Key %s is an auto variable key and cannot be used as a placeholder", key);
                    logger.error(message);
                    throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                }
                // Only the value is URL-decoded, so "%20" and "+" both become spaces. Keys are
                // used exactly as they appear in the path.
                String value = keyValuePairs[i + 1];
                try {
                    value = java.net.URLDecoder.decode(value, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    // The exception is only logged, and the still-encoded value continues through
                    // the conversion below.
                    logger.error("UnsupportedEncodingException: {}", e.getMessage());
                }
                // Stays null when no parser in a typed branch accepts the text, and that null is
                // what triggers each branch's 400.
                Object keyValue = null;
                // Number keys try the narrowest type first. "42" becomes Short, "40000" becomes
                // Integer because it exceeds 32767, "5000000000" becomes Long, and anything beyond
                // the long range becomes BigInteger.
                if (key.endsWith("__N")
                        || key.endsWith("__n_N")
                        || key.endsWith("__Number")
                        || key.endsWith("__nullable_Number")) {
                    try {
                        keyValue = Short.parseShort(value);
                    } catch (NumberFormatException e) {
                    }
                    if (keyValue == null) {
                        try {
                            keyValue = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        try {
                            keyValue = Long.parseLong(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        try {
                            // BigInteger takes integers of any length but rejects a decimal point
                            // or an exponent, so "1e2" falls through to the floating-point checks
                            // and binds as Float 100.0.
                            keyValue = new BigInteger(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        // Decimal text such as "1.5" fails every integer parser and binds as a
                        // Float when a float holds it exactly, else as a Double when a double
                        // keeps all its digits, else as a BigDecimal. Float parsing also accepts
                        // "NaN" and "Infinity".
                        try {
                            float floatValue = Float.parseFloat(value);
                            keyValue = floatValue == Double.parseDouble(value) ? floatValue : null;
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Reached when the float lost precision. For "0.1", the float differs from the
                    // double, but BigDecimal.valueOf(0.1) equals new BigDecimal("0.1"), so it
                    // binds as Double 0.1. For "NaN", which is not equal to itself as a float, the
                    // isFinite test binds it as Double.
                    if (keyValue == null) {
                        try {
                            double doubleValue = Double.parseDouble(value);
                            keyValue = !Double.isFinite(doubleValue) || BigDecimal.valueOf(doubleValue).compareTo(new BigDecimal(value)) == 0 ? doubleValue : null;
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        try {
                            // Used when even a double changes the digits. "0.12345678901234567890"
                            // keeps all twenty decimals as a BigDecimal.
                            keyValue = new BigDecimal(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        // The error message names the type from the suffix. The short and long
                        // suffixes map to "Number", and the nullable variants to
                        // "nullable_Number".
                        String valueType = key.endsWith("__N") || key.endsWith("__Number") ? "Number" : "nullable_Number";
                        String message = String.format("Value for %s type named parameter %s is not a number", valueType, key);
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                    }
                } else if (key.endsWith("__I")
                        || key.endsWith("__n_I")
                        || key.endsWith("__Integer")
                        || key.endsWith("__nullable_Integer")) {
                    // Integer keys use the same Short, Integer, Long, BigInteger chain as Number
                    // but have no floating-point fallback, so "1.5" or "1e2" is rejected with 400.
                    try {
                        keyValue = Short.parseShort(value);
                    } catch (NumberFormatException e) {
                    }
                    if (keyValue == null) {
                        try {
                            keyValue = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        try {
                            keyValue = Long.parseLong(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        try {
                            keyValue = new BigInteger(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (keyValue == null) {
                        String valueType = key.endsWith("__I") || key.endsWith("__Integer") ? "Integer" : "nullable_Integer";
                        String message = String.format("Value for %s type named parameter %s is not a number", valueType, key);
                        // This path throws 400 without writing a log line first, unlike the other
                        // conversion failures.
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                    }
                } else if (key.endsWith("__B")
                        || key.endsWith("__n_B")
                        || key.endsWith("__Boolean")
                        || key.endsWith("__nullable_Boolean")) {
                    // Only the exact lowercase words are accepted. "TRUE", "1" or "yes" give 400.
                    if (value.equals("true")) {
                        keyValue = true;
                    } else if (value.equals("false")) {
                        keyValue = false;
                    } else {
                        String valueType = key.endsWith("__B") || key.endsWith("__Boolean") ? "Boolean" : "nullable_Boolean";
                        String message = String.format("Value for %s type named parameter %s is not a boolean", valueType, key);
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                    }
                } else if (key.endsWith("__S_A")
                        || key.endsWith("__n_S_A")
                        || key.endsWith("__String_Array")
                        || key.endsWith("__nullable_String_Array")) {
                    // The value is split on commas and each element is trimmed. "a, b ,c" binds as
                    // the array ["a","b","c"], and an element between two commas stays an empty
                    // string.
                    String[] keyValueArray = value.split(",");
                    for (int j = 0; j < keyValueArray.length; j++) {
                        keyValueArray[j] = keyValueArray[j].trim();
                    }
                    keyValue = keyValueArray;
                } else if (key.endsWith("__N_A")
                        || key.endsWith("__n_N_A")
                        || key.endsWith("__Number_Array")
                        || key.endsWith("__nullable_Number_Array")) {
                    // Each element goes through the same parser chain as a single Number value, so
                    // one list may mix types: "1,40000,0.5" gives Short 1, Integer 40000 and Float
                    // 0.5.
                    String[] keyValueArray = value.split(",");
                    for (int j = 0; j < keyValueArray.length; j++) {
                        keyValueArray[j] = keyValueArray[j].trim();
                    }
                    // The list is built in place. Each successful parse adds the element and
                    // continues to the next, so reaching the code after the last try means every
                    // parser failed.
                    keyValue = new ArrayList<>();
                    for (String keyValueNumber : keyValueArray) {
                        try {
                            ((List<Object>) keyValue).add(Short.parseShort(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            ((List<Object>) keyValue).add(Integer.parseInt(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            ((List<Object>) keyValue).add(Long.parseLong(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            ((List<Object>) keyValue).add(new BigInteger(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            float floatValue = Float.parseFloat(keyValueNumber);
                            if (floatValue == Double.parseDouble(keyValueNumber)) {
                                ((List<Object>) keyValue).add(floatValue);
                                continue;
                            }
                        } catch (NumberFormatException e) {
                        }
                        try {
                            double doubleValue = Double.parseDouble(keyValueNumber);
                            if (!Double.isFinite(doubleValue) || BigDecimal.valueOf(doubleValue).compareTo(new BigDecimal(keyValueNumber)) == 0) {
                                ((List<Object>) keyValue).add(doubleValue);
                                continue;
                            }
                        } catch (NumberFormatException e) {
                        }
                        // An empty element, as in "1,,2", fails every parser including BigDecimal
                        // and ends in the 400 below.
                        try {
                            ((List<Object>) keyValue).add(new BigDecimal(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        // One bad element rejects the whole parameter. Elements parsed before it
                        // are discarded along with the list.
                        String valueType = key.endsWith("__N_A") || key.endsWith("__Number_Array") ? "Number_Array" : "nullable_Number_Array";
                        String message = String.format("Value for %s type named parameter %s is not a number", valueType, key);
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                    }
                } else if (key.endsWith("__I_A")
                        || key.endsWith("__n_I_A")
                        || key.endsWith("__Integer_Array")
                        || key.endsWith("__nullable_Integer_Array")) {
                    // Elements follow the Short, Integer, Long, BigInteger chain. "1,2.5" fails on
                    // 2.5, and the whole parameter is rejected.
                    String[] keyValueArray = value.split(",");
                    for (int j = 0; j < keyValueArray.length; j++) {
                        keyValueArray[j] = keyValueArray[j].trim();
                    }
                    keyValue = new ArrayList<>();
                    for (String keyValueNumber : keyValueArray) {
                        try {
                            ((List<Object>) keyValue).add(Short.parseShort(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            ((List<Object>) keyValue).add(Integer.parseInt(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            ((List<Object>) keyValue).add(Long.parseLong(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        try {
                            ((List<Object>) keyValue).add(new BigInteger(keyValueNumber));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                        String valueType = key.endsWith("__I_A") || key.endsWith("__Integer_Array") ? "Integer_Array" : "nullable_Integer_Array";
                        String message = String.format("Value for %s type named parameter %s is not an integer", valueType, key);
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                    }
                } else if (key.endsWith("__B_A")
                        || key.endsWith("__n_B_A")
                        || key.endsWith("__Boolean_Array")
                        || key.endsWith("__nullable_Boolean_Array")) {
                    // Each trimmed element must be exactly "true" or "false". "true, false" is
                    // accepted because of the trim.
                    String[] keyValueArray = value.split(",");
                    for (int j = 0; j < keyValueArray.length; j++) {
                        keyValueArray[j] = keyValueArray[j].trim();
                    }
                    keyValue = new ArrayList<>();
                    for (String keyValueBoolean : keyValueArray) {
                        if (keyValueBoolean.equals("true")) {
                            ((List<Object>) keyValue).add(true);
                        } else if (keyValueBoolean.equals("false")) {
                            ((List<Object>) keyValue).add(false);
                        } else {
                            String valueType = key.endsWith("__B_A") || key.endsWith("__Boolean_Array") ? "Boolean_Array" : "nullable_Boolean_Array";
                            String message = String.format("Value for %s type named parameter %s is not a boolean", valueType, key);
                            logger.error(message);
                            throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                        }
                    }
                } else if (key.endsWith("__B64")
                        || key.endsWith("__n_B64")
                        || key.endsWith("__Base64")
                        || key.endsWith("__nullable_Base64")) {
                    // Uses the basic Base64 alphabet, so text using the URL-safe characters '-' or
                    // '_' is rejected with 400. The decoded bytes are bound as a byte array.
                    try {
                        keyValue = Base64.getDecoder().decode(value);
                    } catch (IllegalArgumentException e) {
                        String valueType = key.endsWith("__B64") || key.endsWith("__Base64") ? "Base64" : "nullable_Base64";
                        String message = String.format("Value for %s type named parameter %s is not a base64 encoded string", valueType, key);
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());

                    }
                } else if (key.endsWith("__JO") || key.endsWith("__n_JO")
                        || key.endsWith("__JsonObject")
                        || key.endsWith("__nullable_JsonObject")) {
                    try {
                        // The value is bound as a parsed ObjectNode, not as text, whereas body
                        // binding passes JSON objects as their serialized string. Text such as
                        // "[1]" parses but fails the cast and gives 400.
                        keyValue = (ObjectNode) new ObjectMapper().readTree(value);
                    } catch (JsonProcessingException | ClassCastException e) {
                        String valueType = key.endsWith("__JO") || key.endsWith("__JsonObject") ? "JsonObject" : "nullable_JsonObject";
                        String message = String.format("Value for %s type named parameter %s is not a json object", valueType, key);
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                    }
                } else if (key.endsWith("__JA")
                        || key.endsWith("__n_JA")
                        || key.endsWith("__JsonArray")
                        || key.endsWith("__nullable_JsonArray")) {
                    try {
                        // A JSON object parses but fails the ArrayNode cast, so '{"a":1}' sent for
                        // an array key gives 400.
                        keyValue = (ArrayNode) new ObjectMapper().readTree(value);
                    } catch (JsonProcessingException | ClassCastException e) {
                        String valueType = key.endsWith("__JA") || key.endsWith("__JsonArray") ? "JsonArray" : "nullable_JsonArray";
                        String message = String.format("Value for %s type named parameter %s is not a json array", valueType, key);
                        logger.error(message);
                        throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
                    }
                } else {
                    // Keys without a recognised suffix, including "__S" and "__String" ones, bind
                    // the decoded text unchanged as a String.
                    keyValue = value;
                }
                // Explicit URL values are stored before the auto variables. A clash between them
                // cannot reach this point, because such keys were rejected with 400 above.
                paramMap.put(key, keyValue);
            }
        }
        // Auto variables are bound as strings whatever type they were read as, so a numeric key
        // column value 7 binds as "7".
        apiKeyValueMap.keySet().forEach(key -> {
            Object value = apiKeyValueMap.get(key);
            paramMap.put(key, value.toString());
        });

        // nullable placeholders default to null, all others must have been supplied
        Set<String> namedParameterSet = new HashSet<>();
        // Nullable names missing from the URL are set to null here, so they pass the completeness
        // check. Every other placeholder is collected as required.
        for (String namedParameter : namedParameters) {
            if (namedParameter.endsWith("__n_S")
                    || namedParameter.endsWith("__n_N")
                    || namedParameter.endsWith("__n_I")
                    || namedParameter.endsWith("__n_B")
                    || namedParameter.endsWith("__n_S_A")
                    || namedParameter.endsWith("__n_N_A")
                    || namedParameter.endsWith("__n_I_A")
                    || namedParameter.endsWith("__n_B_A")
                    || namedParameter.endsWith("__n_B64")
                    || namedParameter.endsWith("__n_JO")
                    || namedParameter.endsWith("__n_JA")
                    || namedParameter.endsWith("__nullable_String")
                    || namedParameter.endsWith("__nullable_Number")
                    || namedParameter.endsWith("__nullable_Integer")
                    || namedParameter.endsWith("__nullable_Boolean")
                    || namedParameter.endsWith("__nullable_String_Array")
                    || namedParameter.endsWith("__nullable_Number_Array")
                    || namedParameter.endsWith("__nullable_Integer_Array")
                    || namedParameter.endsWith("__nullable_Boolean_Array")
                    || namedParameter.endsWith("__nullable_Base64")
                    || namedParameter.endsWith("__nullable_JsonObject")
                    || namedParameter.endsWith("__nullable_JsonArray")) {
                // The containsKey test keeps a value the URL supplied, so only absent nullable
                // parameters become null.
                if (!paramMap.containsKey(namedParameter)) {
                    paramMap.put(namedParameter, null);
                }
            } else {
                namedParameterSet.add(namedParameter);
            }
        }
        // Extra keys in paramMap do not fail this check. It only requires that each required
        // placeholder was given, either by the URL or by an auto variable.
        if (!paramMap.keySet().containsAll(namedParameterSet)) {
            String message = String.format("Not all placeholders are in keyValuePairMap for statement %s: %s", statementName, requestUrl);
            logger.error(message);
            throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
        }

        return sql;
    }

    /**
     * Binds the named parameters from the fields of a JSON body. The suffix of a field name
     * selects the expected JSON type of its value.
     */
    private String bindBodyPlaceholders(String statementName, String sql, ObjectNode body, Map<String, Object> apiKeyValueMap, Map<String,Object> paramMap, List<String> namedParameters) throws HttpStatusException {
        // The parameter names are taken from the SQL. The body's fields are then matched against
        // them by name, with each field's suffix deciding its expected JSON type.
        SqlParameterInfo sqlParameterInfo = new SqlParameterInfo(sql);
        namedParameters.addAll(sqlParameterInfo.getParameterNames());

        // The field names are copied into a list first, and the loop below works through them in
        // body order. The first invalid field ends binding with a 400.
        List<String> jsonFieldNameList = new ArrayList<>();
        Iterator<String> fieldNames = body.fieldNames();
        while (fieldNames.hasNext())  {
            String fieldName = fieldNames.next();
            jsonFieldNameList.add(fieldName);
        }
        for (String key : jsonFieldNameList) {
            // A body field may not name an auto variable. When the statement does not use api_key
            // access control, the map is empty and every field name is allowed.
            if (apiKeyValueMap.containsKey(key)) {
                String message = String.format("Key %s is an auto variable key and cannot be used as a placeholder", key);
                logger.error(message);
                throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
            }
            Object keyValue = null;
            // Number fields are mapped by the kind of node Jackson produced. An int node gives
            // Integer, a double node gives Double and a big decimal node gives BigDecimal, while
            // strings such as "42" give 400.
            if (key.endsWith("__N")
                    || key.endsWith("__Number")) {
                // For non-nullable suffixes an explicit JSON null is refused with 400. The
                // nullable branch below binds it as null instead.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "Number", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isShort()) {
                    keyValue = body.get(key).shortValue();
                } else if (body.get(key).isInt()) {
                    keyValue = body.get(key).intValue();
                } else if (body.get(key).isLong()) {
                    keyValue = body.get(key).longValue();
                } else if (body.get(key).isBigInteger()) {
                    keyValue = body.get(key).bigIntegerValue();
                } else if (body.get(key).isFloat()) {
                    keyValue = body.get(key).floatValue();
                } else if (body.get(key).isDouble()) {
                    keyValue = body.get(key).doubleValue();
                } else if (body.get(key).isBigDecimal()) {
                    keyValue = body.get(key).decimalValue();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a number", "Number", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_N")
                    || key.endsWith("__nullable_Number")) {
                // A nullable Number accepts JSON null, stores it as a null value, and the field
                // then counts as present for the completeness check.
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isShort()) {
                    keyValue = body.get(key).shortValue();
                } else if (body.get(key).isInt()) {
                    keyValue = body.get(key).intValue();
                } else if (body.get(key).isLong()) {
                    keyValue = body.get(key).longValue();
                } else if (body.get(key).isBigInteger()) {
                    keyValue = body.get(key).bigIntegerValue();
                } else if (body.get(key).isFloat()) {
                    keyValue = body.get(key).floatValue();
                } else if (body.get(key).isDouble()) {
                    keyValue = body.get(key).doubleValue();
                } else if (body.get(key).isBigDecimal()) {
                    keyValue = body.get(key).decimalValue();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a number", "nullable_Number", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__I")
                    || key.endsWith("__Integer")) {
                // Integer fields accept only integral nodes. A JSON value of 1.0 is a
                // floating-point node and gives 400 even though its value is whole.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "Integer", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isShort()) {
                    keyValue = body.get(key).shortValue();
                } else if (body.get(key).isInt()) {
                    keyValue = body.get(key).asInt();
                } else if (body.get(key).isLong()) {
                    keyValue = body.get(key).asLong();
                } else if (body.get(key).isBigInteger()) {
                    keyValue = body.get(key).bigIntegerValue();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an integer", "Integer", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_I")
                    || key.endsWith("__nullable_Integer")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isShort()) {
                    keyValue = body.get(key).shortValue();
                } else if (body.get(key).isInt()) {
                    keyValue = body.get(key).asInt();
                } else if (body.get(key).isLong()) {
                    keyValue = body.get(key).asLong();
                } else if (body.get(key).isBigInteger()) {
                    keyValue = body.get(key).bigIntegerValue();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an integer", "nullable_Integer", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__B")
                    || key.endsWith("__Boolean")) {
                // Booleans must be JSON true or false. The string "true" or the number 1 is
                // refused with 400.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "Boolean", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isBoolean()) {
                    keyValue = body.get(key).asBoolean();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a boolean", "Boolean", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_B")
                    || key.endsWith("__nullable_Boolean")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isBoolean()) {
                    keyValue = body.get(key).asBoolean();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a boolean", "nullable_Boolean", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__S_A")
                    || key.endsWith("__String_Array")) {
                // Every element must be a JSON string. ["a",1] fails on the number, and the whole
                // field is rejected.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "String_Array", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isArray()) {
                    List<String> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isTextual()) {
                            keyValueList.add(arrayElement.asText());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of strings", "String_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of strings", "String_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_S_A")
                    || key.endsWith("__nullable_String_Array")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isArray()) {
                    List<String> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isTextual()) {
                            keyValueList.add(arrayElement.asText());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of strings", "nullable_String_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of strings", "nullable_String_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__N_A")
                    || key.endsWith("__Number_Array")) {
                // Each element keeps the Java type of its own node, so [1, 2.5] binds as a list of
                // an Integer and a Double, assuming default Jackson number parsing.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "Number_Array", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isArray()) {
                    List<Object> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isShort()) {
                            keyValueList.add(arrayElement.shortValue());
                        } else if (arrayElement.isInt()) {
                            keyValueList.add(arrayElement.intValue());
                        } else if (arrayElement.isLong()) {
                            keyValueList.add(arrayElement.longValue());
                        } else if (arrayElement.isBigInteger()) {
                            keyValueList.add(arrayElement.bigIntegerValue());
                        } else if (arrayElement.isFloat()) {
                            keyValueList.add(arrayElement.floatValue());
                        } else if (arrayElement.isDouble()) {
                            keyValueList.add(arrayElement.doubleValue());
                        } else if (arrayElement.isBigDecimal()) {
                            keyValueList.add(arrayElement.decimalValue());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of numbers", "Number_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of numbers", "Number_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_N_A")
                    || key.endsWith("__nullable_Number_Array")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isArray()) {
                    List<Object> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isShort()) {
                            keyValueList.add(arrayElement.shortValue());
                        } else if (arrayElement.isInt()) {
                            keyValueList.add(arrayElement.intValue());
                        } else if (arrayElement.isLong()) {
                            keyValueList.add(arrayElement.longValue());
                        } else if (arrayElement.isBigInteger()) {
                            keyValueList.add(arrayElement.bigIntegerValue());
                        } else if (arrayElement.isFloat()) {
                            keyValueList.add(arrayElement.floatValue());
                        } else if (arrayElement.isDouble()) {
                            keyValueList.add(arrayElement.doubleValue());
                        } else if (arrayElement.isBigDecimal()) {
                            keyValueList.add(arrayElement.decimalValue());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of numbers", "nullable_Number_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of numbers", "nullable_Number_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__I_A")
                    || key.endsWith("__Integer_Array")) {
                // Integer arrays accept int, long and big integer elements. Any floating-point
                // element gives 400 for the whole field.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "Integer_Array", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isArray()) {
                    List<Object> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isInt()) {
                            keyValueList.add(arrayElement.asInt());
                        } else if (arrayElement.isLong()) {
                            keyValueList.add(arrayElement.asLong());
                        } else if (arrayElement.isBigInteger()) {
                            keyValueList.add(arrayElement.bigIntegerValue());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of integers", "Integer_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of integers", "Integer_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_I_A")
                    || key.endsWith("__nullable_Integer_Array")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isArray()) {
                    List<Object> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isInt()) {
                            keyValueList.add(arrayElement.asInt());
                        } else if (arrayElement.isLong()) {
                            keyValueList.add(arrayElement.asLong());
                        } else if (arrayElement.isBigInteger()) {
                            keyValueList.add(arrayElement.bigIntegerValue());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of integers", "nullable_Integer_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of integers", "nullable_Integer_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__B_A")
                    || key.endsWith("__Boolean_Array")) {
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "Boolean_Array", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isArray()) {
                    List<Object> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isBoolean()) {
                            keyValueList.add(arrayElement.asBoolean());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of booleans", "Boolean_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of booleans", "Boolean_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_B_A")
                    || key.endsWith("__nullable_Boolean_Array")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isArray()) {
                    List<Object> keyValueList = new ArrayList<>();
                    for (JsonNode arrayElement : body.get(key)) {
                        if (arrayElement.isBoolean()) {
                            keyValueList.add(arrayElement.asBoolean());
                        } else {
                            throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of booleans", "nullable_Boolean_Array", key), HttpStatus.BAD_REQUEST.value());
                        }
                    }
                    keyValue = keyValueList;
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not an array of booleans", "nullable_Boolean_Array", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__B64")
                    || key.endsWith("__Base64")) {
                // Base64 fields must be JSON strings. Other node kinds give 400 without any
                // attempt to decode.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "Base64", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isTextual()) {
                    try {
                        // binaryValue decodes the text with Jackson's default Base64 variant. Text
                        // it cannot decode raises IOException, which becomes a 400 below.
                        keyValue = body.get(key).binaryValue();
                    } catch (IOException e) {
                        throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a base64 encoded string", "Base64", key), HttpStatus.BAD_REQUEST.value());
                    }
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a base64 encoded string", "Base64", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_B64")
                    || key.endsWith("__nullable_Base64")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isTextual()) {
                    try {
                        keyValue = body.get(key).binaryValue();
                    } catch (IOException e) {
                        throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a base64 encoded string", "nullable_Base64", key), HttpStatus.BAD_REQUEST.value());
                    }
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a base64 encoded string", "nullable_Base64", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__JO")
                    || key.endsWith("__JsonObject")) {
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "JsonObject", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isObject()) {
                    // JSON object fields are bound as their serialized text. {"a":1} becomes the
                    // string {"a":1}, which the database receives as a string parameter.
                    keyValue = body.get(key).toString();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a json object or array", "JsonObject", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_JO")
                    || key.endsWith("__nullable_JsonObject")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isObject()) {
                    keyValue = body.get(key).toString();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a json object or array", "nullable_JsonObject", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__JA")
                    || key.endsWith("__JsonArray")) {
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "JsonArray", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isArray()) {
                    // Arrays are serialized the same way, so [1,2] binds as the text "[1,2]"
                    // rather than as a list.
                    keyValue = body.get(key).toString();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a json object or array", "JsonArray", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_JA")
                    || key.endsWith("__nullable_JsonArray")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isArray()) {
                    keyValue = body.get(key).toString();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a json array", "nullable_JsonArray", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__S")
                    || key.endsWith("__String")) {
                // String fields accept only JSON strings. A number such as 42 gives 400 rather
                // than being converted to text.
                if (body.get(key).isNull()) {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is null", "String", key), HttpStatus.BAD_REQUEST.value());
                } else if (body.get(key).isTextual()) {
                    keyValue = body.get(key).asText();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a string", "String", key), HttpStatus.BAD_REQUEST.value());
                }
            } else if (key.endsWith("__n_S")
                    || key.endsWith("__nullable_String")) {
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isTextual()) {
                    keyValue = body.get(key).asText();
                } else {
                    throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a string", "nullable_String", key), HttpStatus.BAD_REQUEST.value());
                }
            } else {
                // untyped key: take the value as whatever JSON type it has
                if (body.get(key).isNull()) {
                    keyValue = null;
                } else if (body.get(key).isBoolean()) {
                    keyValue = body.get(key).asBoolean();
                } else if (body.get(key).isShort()) {
                    keyValue = body.get(key).shortValue();
                } else if (body.get(key).isInt()) {
                    keyValue = body.get(key).intValue();
                } else if (body.get(key).isLong()) {
                    keyValue = body.get(key).longValue();
                } else if (body.get(key).isBigInteger()) {
                    keyValue = body.get(key).bigIntegerValue();
                } else if (body.get(key).isFloat()) {
                    keyValue = body.get(key).floatValue();
                } else if (body.get(key).isDouble()) {
                    keyValue = body.get(key).doubleValue();
                } else if (body.get(key).isBigDecimal()) {
                    keyValue = body.get(key).decimalValue();
                } else if (body.get(key).isArray()) {
                    keyValue = body.get(key).toString();
                } else if (body.get(key).isObject()) {
                    keyValue = body.get(key).toString();
                } else if (body.get(key).isTextual()) {
                    keyValue = body.get(key).asText();
                } else if (body.get(key).isBinary()) {
                    try {
                        keyValue = body.get(key).binaryValue();
                    } catch (IOException e) {
                        throw new HttpStatusException(String.format("Value for %s type named parameter %s is not a base64 encoded string", "Base64", key), HttpStatus.BAD_REQUEST.value());
                    }
                } else {
                    // Reached only for node kinds outside the checks above. Such a value is
                    // refused with 400 rather than bound.
                    throw new HttpStatusException(String.format("Type of named parameter %s is not supported", key), HttpStatus.BAD_REQUEST.value());
                }
            }
            // A null keyValue still creates the key, because HashMap allows null values, so a
            // field sent as JSON null satisfies the completeness check.
            paramMap.put(key, keyValue);
        }


        // As with URL binding, auto variables overwrite nothing supplied by the caller, since such
        // keys were refused above. Each is stored as its toString text.
        apiKeyValueMap.keySet().forEach(key -> {
            Object value = apiKeyValueMap.get(key);
            paramMap.put(key,value.toString());
        });

        // No nullable defaults apply on this path, so each placeholder, nullable or not, must
        // appear in the body or among the auto variables. Otherwise the response is 400 and the
        // message echoes the whole body.
        if (!paramMap.keySet().containsAll(namedParameters)) {
            String message = String.format("Not all placeholders are in keyValuePairMap for statement %s: %s", statementName, body.toPrettyString());
            logger.error(message);
            throw new HttpStatusException(message, HttpStatus.BAD_REQUEST.value());
        }
        // The SQL is returned unchanged. The result of this method is the filled paramMap and
        // namedParameters.
        return sql;
    }
}
