/*
 * Builds an OpenAPI 3.0.1 document, as a Jackson tree, that describes the stored SQL statements as
 * REST operations. getApiDocs reads the admin flag from the session and a JSON contact entry from
 * the genericy_config table. When the license check passes, it walks the statements returned by
 * GenericyService and turns each one into a path, an HTTP method chosen through typeMap,
 * parameters, a request body and response codes. Parameter types come from suffixes on the
 * parameter names that SqlParameterInfo finds in each statement's SQL. When the license check
 * fails, a stub document with the same title and version and an empty paths object is returned
 * instead.
 */
package de.evrilin.genericy.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.license.LicenseManager;
import de.evrilin.genericy.repository.QueryResult;
import de.evrilin.genericy.repository.RepositoryException;
import de.evrilin.genericy.repository.StoredStatement;
import de.evrilin.genericy.rest.DataTypeFormat;
import de.evrilin.genericy.rest.GenericyController;
import de.evrilin.genericy.service.EnvironmentService;
import de.evrilin.genericy.service.GenericyService;
import de.evrilin.genericy.sql.SqlParameterInfo;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The container injects this bean's fields, so getApiDocs relies on appVersion, environmentService
 * and genericyConfigDbJdbcTemplate having been set by Spring; an instance made with new would have
 * them null.
 */
@Component
public class GenericyOpenapiManager {
    private static final Logger log = LoggerFactory.getLogger(GenericyOpenapiManager.class);

    /**
     * Filled from the app.version property and written as info.version in both the full and the
     * stub document.
     */
    @Value("${app.version}")
    private String appVersion;

    /**
     * Used only to read GENERICY_INSTANCE_ID, which becomes the path of the single server entry.
     */
    @Autowired
    private EnvironmentService environmentService;

    /**
     * Maps a stored statement's type to the lower-case HTTP method that serves as the operation
     * key under each path and as the prefix of its summary and operationId. getApiDocs skips type
     * other before any lookup. The map is public, static and mutable, so changing an entry
     * anywhere changes every document built afterwards.
     */
    public static final Map<String, String> typeMap = new HashMap<>();
    static {
        typeMap.put("select", "get");
        typeMap.put("insert", "post");
        typeMap.put("update", "put");
        typeMap.put("delete", "delete");
    }

    /**
     * Passed to LicenseManager twice per request: once for overall validity and once to decide
     * whether CSV output is advertised.
     */
    @Autowired
    private NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;

    /**
     * Supplies the contact row, the list of statements to document and the API-key query result.
     */
    private final GenericyService genericyService;

    @Autowired
    public GenericyOpenapiManager(GenericyService genericyService) {
        this.genericyService = genericyService;
    }

    /**
     * Returns 404 for a non-admin caller when no contact row exists, 400 when the stored contact
     * is not parseable JSON, and otherwise 200 with either the full or the stub document. The
     * admin flag changes three things: the title suffix, which statements getStatements is asked
     * for, and whether a missing contact is tolerated.
     */
    public ResponseEntity<ObjectNode> getApiDocs(HttpSession session) {
        // Read once here and reused for the 404 rule, the title and the statement query.
        boolean isAdmin = GenericyController.checkLogin(session);
        // The contact row is looked up before the license check, so the 404 below applies even
        // when the license is invalid; such a caller gets no stub document.
        ObjectNode contactObject = genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'contact'", new MapSqlParameterSource(), 1);

        if (!isAdmin && contactObject == null) {
            return ResponseEntity.status(404).build();
        }

        // The value column holds the contact as JSON text. When the row is missing, contact stays
        // null and the info object gets no contact entry.
        String contact = contactObject != null ? contactObject.get("value").asText() : null;
        ObjectNode contactInfo = null;
        if (contact != null) {
            // A mapper is created only when there is contact text to parse.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The parsed tree is placed into info.contact as it stands, so whatever keys the
                // stored JSON holds are published.
                contactInfo = (ObjectNode) objectMapper.readTree(contact);
            } catch (JsonProcessingException e) {
                log.error("Error getting contact", e);
                // A malformed contact value fails the whole request with 400 rather than producing
                // a document without contact.
                return ResponseEntity.status(400).build();
            }
        }

        // Example: an admin session gets the title Genericy API Admin Testing, and every other
        // caller gets Genericy API.
        String appTitle = "Genericy API";
        if (isAdmin) {
            appTitle += " Admin Testing";
        }

        ObjectNode openApiSpec = JsonNodeFactory.instance.objectNode();

        // Everything up to the matching else builds the full document; the else branch builds the
        // stub.
        if (LicenseManager.isValid(genericyConfigDbJdbcTemplate)) {

            // Kept across loop iterations, so when the key query succeeds it runs at most once per
            // request. After a RepositoryException the value stays null, so the next api_key
            // statement tries the query again.
            QueryResult apiKey = null;

            // OpenAPI specification
            openApiSpec.put("openapi", "3.0.1");

            // Info object
            ObjectNode info = JsonNodeFactory.instance.objectNode();
            // Each child node is attached to its parent first and filled afterwards. This works
            // because Jackson's set and add store the node itself, so later puts still appear in
            // the output.
            openApiSpec.set("info", info);
            info.put("title", appTitle);
            info.put("description", "The Genericy API");
            info.put("version", appVersion);
            if (contactInfo != null) {
                info.set("contact", contactInfo);
            }


            // Servers array
            ArrayNode servers = JsonNodeFactory.instance.arrayNode();
            openApiSpec.set("servers", servers);

            ObjectNode server = JsonNodeFactory.instance.objectNode();
            servers.add(server);
            String instanceId = environmentService.getEnvVariable("GENERICY_INSTANCE_ID", "");
            // An empty instance id gives the URL /, and an id such as abc gives /abc.
            server.put("url", "/" + (instanceId.equals("") ? "" : instanceId));
            server.put("description", "The Genericy API");

            // Array of tags
            ArrayNode tags = JsonNodeFactory.instance.arrayNode();
            openApiSpec.set("tags", tags);
            // Records which custom tags are already in the top-level tags array. A tag used by
            // several statements is therefore listed once, in the order of its first use.
            Set<String> setOfTags = new HashSet<>();

            // Components object
            ObjectNode components = JsonNodeFactory.instance.objectNode();
            openApiSpec.set("components", components);

            // securitySchemas object
            ObjectNode securitySchemes = JsonNodeFactory.instance.objectNode();
            components.set("securitySchemes", securitySchemes);

            // securityScheme object X-API-KEY
            ObjectNode securityScheme = JsonNodeFactory.instance.objectNode();
            // Declares the header scheme that each protected operation's security requirement,
            // added at the end of the loop, refers to by the same X-API-KEY key.
            securitySchemes.set("X-API-KEY", securityScheme);
            securityScheme.put("type", "apiKey");
            securityScheme.put("name", "X-API-KEY");
            securityScheme.put("in", "header");

            // Paths object
            ObjectNode paths = JsonNodeFactory.instance.objectNode();
            openApiSpec.set("paths", paths);
            // The admin flag is passed through, so admin and non-admin callers may see different
            // sets of statements.
            List<StoredStatement> statements = genericyService.getStatements(isAdmin);
            // Evaluated once for all statements. It controls both the format query parameter and
            // the text/csv response content of select operations.
            boolean isCsvSupported = LicenseManager.isFormatAllowed(DataTypeFormat.csv, genericyConfigDbJdbcTemplate);
            for (StoredStatement statement : statements) {
                String type = statement.getType();
                // Statements of type other get no entry at all and have no mapping in typeMap.
                if ("other".equals(type)) {
                    continue;
                }

                // Statements without an OpenAPI tag are grouped under this default tag. Their tag is
                // not added to the top-level tags array.
                String tag = "Endpoints";

                String openapiTag = statement.getOpenapiTag();
                // A null tag and an empty tag both fall back to the default.
                if (openapiTag != null && !openapiTag.isEmpty()) {
                    tag = openapiTag;
                    // add returns true only the first time a tag is seen, and only then is a tag
                    // object appended.
                    if (setOfTags.add(tag)) {
                        ObjectNode tagObject = JsonNodeFactory.instance.objectNode();
                        tags.add(tagObject);
                        tagObject.put("name", tag);
                    }

                }

                String endPoint = "";
                String endPointDescription = "";

                // Built fresh for every statement. It stays empty unless the statement uses
                // api_key access control.
                Set<String> apiKeys = new HashSet<>();
                if ("api_key".equals(statement.getAccessControlMethod())) {
                    try {
                        if (apiKey == null) {
                            apiKey = genericyService.getApiKey();
                        }
                    } catch (RepositoryException e) {
                        // The banner is appended to this operation's summary, so a failed key
                        // query shows up in the document instead of failing the request.
                        endPointDescription = " ============== Error applying API-Key Statement ==============";
                    }
                    if (apiKey != null) {
                        // The text of each result row is collected. Any parameter whose name
                        // equals one of these texts is removed below.
                        ArrayNode apiKeysArray = apiKey.getRows();
                        for (int i = 0; i < apiKeysArray.size(); i++) {
                            String key = apiKeysArray.get(i).asText();
                            apiKeys.add(key);
                        }
                    }
                }

                // parameters are parsed from each statement's own SQL
                String sqlStatement = statement.getSql();
                SqlParameterInfo sqlParameterInfo = new SqlParameterInfo(sqlStatement);
                // removeAll below changes this list in place. The same list then drives the path
                // key, the path parameters and the request body.
                List<String> statementParams = sqlParameterInfo.getParameterNames();
                // Removing these names keeps them out of the path, the path parameters and the
                // body alike.
                statementParams.removeAll(apiKeys);

                // Select and delete carry each parameter in the path as a name segment followed by
                // a placeholder. Insert and update carry their parameters in the JSON body
                // instead. Example: a select named movies with parameters id__I and title__S gives
                // /movies/id__I/{id__I}/title__S/{title__S}.
                if (!"insert".equals(type) && !"update".equals(type)) {
                    for (String param : statementParams) {
                        endPoint += "/" + param + "/{" + param + "}";
                    }
                }

                // Endpoint object
                ObjectNode endpoint = JsonNodeFactory.instance.objectNode();
                String name = statement.getName();
                // Each statement creates a new path object, and ObjectNode.set replaces an
                // existing key. When two statements produce the same path string, only the later
                // statement's operation remains.
                paths.set("/" + name + endPoint, endpoint);

                // Method object
                ObjectNode method = JsonNodeFactory.instance.objectNode();
                endpoint.set(typeMap.get(type), method);

                // Tags array
                ArrayNode methodTags = JsonNodeFactory.instance.arrayNode();
                method.set("tags", methodTags);
                // Statements without their own tag get Endpoints here.
                methodTags.add(tag);

                // Summary
                String summary = typeMap.get(type).substring(0, 1).toUpperCase() + typeMap.get(type).substring(1) + " " + name;
                method.put("summary", summary + endPointDescription);
                // The name is appended exactly as stored, so a select named movies yields
                // getmovies.
                method.put("operationId", typeMap.get(type) + name);  // eg getMovies

                // Parameters array
                ArrayNode parameters = JsonNodeFactory.instance.arrayNode();
                method.set("parameters", parameters);

                // Responses object
                ObjectNode responses = JsonNodeFactory.instance.objectNode();
                method.set("responses", responses);

                // Only select operations describe a success body. The other types list their
                // status codes with a description only.
                if ("select".equals(type)) {
                    if (isCsvSupported) {
                        // Advertised as an optional query parameter whose default is json and
                        // whose only allowed values are json and csv.
                        ObjectNode formatParameterObject = JsonNodeFactory.instance.objectNode()
                                .put("name", "format")
                                .put("in", "query")
                                .put("description", "Determines the response format. Supports `json` and `csv`. Default is `json` if not specified.")
                                .put("required", false)
                                .set("schema", JsonNodeFactory.instance.objectNode()
                                        .put("type", "string")
                                        .put("default", "json")
                                        .set("enum", JsonNodeFactory.instance.arrayNode()
                                                .add("json")
                                                .add("csv"))
                                );

                        parameters.add(formatParameterObject);
                    }

                    ObjectNode response200 = JsonNodeFactory.instance.objectNode();
                    responses.set("200", response200);
                    response200.put("description", "Successful operation");

                    // Content object
                    ObjectNode content = JsonNodeFactory.instance.objectNode();
                    response200.set("content", content);
                    // Each media type is listed with an empty object, so no response schema is
                    // given.
                    content.set("application/json", JsonNodeFactory.instance.objectNode());
                    if (isCsvSupported) {
                        content.set("text/csv", JsonNodeFactory.instance.objectNode());
                    }
                }

                // With these two blocks, update lists both 201 and 204, insert lists only 201, and
                // delete lists only 204.
                if ("insert".equals(type) || "update".equals(type)) {
                    ObjectNode response201 = JsonNodeFactory.instance.objectNode();
                    responses.set("201", response201);
                    response201.put("description", "Successful operation");
                }

                if ("update".equals(type) || "delete".equals(type)) {
                    ObjectNode response204 = JsonNodeFactory.instance.objectNode();
                    responses.set("204", response204);
                    response204.put("description", "Successful operation");
                }

                // 401 for API-key protected statements
                if ("api_key".equals(statement.getAccessControlMethod())) {
                    ObjectNode response401 = JsonNodeFactory.instance.objectNode();
                    responses.set("401", response401);
                    response401.put("description", "Unauthorized");
                }

                // These error codes are listed for every operation, whatever its type or access
                // control method.
                ObjectNode response400 = JsonNodeFactory.instance.objectNode();
                responses.set("400", response400);
                response400.put("description", "Bad request");

                ObjectNode response403 = JsonNodeFactory.instance.objectNode();
                responses.set("403", response403);
                response403.put("description", "License has expired or is invalid");

                ObjectNode response404 = JsonNodeFactory.instance.objectNode();
                responses.set("404", response404);
                response404.put("description", "Not found");

                ObjectNode response420 = JsonNodeFactory.instance.objectNode();
                responses.set("420", response420);
                response420.put("description", "Method error");

                // Insert and update get a JSON object body with one property per remaining
                // parameter. Every parameter goes into required, including the nullable ones,
                // because nullable only permits a null value and does not make the property
                // optional.
                if ("insert".equals(type) || "update".equals(type)) {
                    // Request body object
                    ObjectNode requestBody = JsonNodeFactory.instance.objectNode();
                    method.set("requestBody", requestBody);

                    // Content object
                    ObjectNode content = JsonNodeFactory.instance.objectNode();
                    requestBody.set("content", content);

                    // Application/json object
                    ObjectNode applicationJson = JsonNodeFactory.instance.objectNode();
                    content.set("application/json", applicationJson);

                    // Schema object
                    ObjectNode schema = JsonNodeFactory.instance.objectNode();
                    applicationJson.set("schema", schema);
                    schema.put("type", "object");

                    // Required array
                    ArrayNode required = JsonNodeFactory.instance.arrayNode();
                    schema.set("required", required);

                    // Properties object
                    ObjectNode properties = JsonNodeFactory.instance.objectNode();
                    schema.set("properties", properties);

                    // Example object
                    ObjectNode example = JsonNodeFactory.instance.objectNode();
                    // The example sits beside the schema under application/json and receives one
                    // sample value per parameter that matches its type.
                    applicationJson.set("example", example);

                    // Each parameter's type comes from its name suffix. The branches are tested
                    // top to bottom and the first match decides. A short and a long form are both
                    // accepted: price__N and price__Number give a number, while price__n_N and
                    // price__nullable_Number give a nullable number.
                    for (String param : statementParams) {
                        required.add(param);

                        if (param.endsWith("__N") || param.endsWith("__Number")) {
                            example.put(param, 25.2);
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "number"));
                        } else if (param.endsWith("__n_N") || param.endsWith("__nullable_Number")) {
                            example.put(param, 25.2);
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "number")
                                    .put("nullable", true));
                        } else if (param.endsWith("__I") || param.endsWith("__Integer")) {
                            example.put(param, 25);
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "integer"));
                        } else if (param.endsWith("__n_I") || param.endsWith("__nullable_Integer")) {
                            example.put(param, 25);
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "integer")
                                    .put("nullable", true));
                        } else if (param.endsWith("__B") || param.endsWith("__Boolean")) {
                            example.put(param, true);
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "boolean"));
                        } else if (param.endsWith("__n_B") || param.endsWith("__nullable_Boolean")) {
                            example.put(param, true);
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "boolean")
                                    .put("nullable", true));
                        } else if (param.endsWith("__S_A") || param.endsWith("__String_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add("Value")
                                    .add("Value2")
                            );
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "string")));
                        } else if (param.endsWith("__n_S_A") || param.endsWith("__nullable_String_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add("Value")
                                    .add("Value2")
                            );
                            // In this nullable array variant, nullable is set on the item schema,
                            // so individual elements may be null.
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "string")
                                            .put("nullable", true)));
                        } else if (param.endsWith("__N_A") || param.endsWith("__Number_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add(25.2)
                                    .add(25.3)
                            );
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "number")));
                        } else if (param.endsWith("__n_N_A") || param.endsWith("__nullable_Number_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add(25.2)
                                    .add(25.3)
                            );
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "number")
                                            .put("nullable", true)));
                        } else if (param.endsWith("__I_A") || param.endsWith("__Integer_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add(25)
                                    .add(26)
                            );
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "integer")));
                        } else if (param.endsWith("__n_I_A") || param.endsWith("__nullable_Integer_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add(25)
                                    .add(26)
                            );
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "integer")
                                            .put("nullable", true)));
                        } else if (param.endsWith("__B_A") || param.endsWith("__Boolean_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add(true)
                                    .add(false)
                            );
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "boolean")));
                        } else if (param.endsWith("__n_B_A") || param.endsWith("__nullable_Boolean_Array")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode()
                                    .add(true)
                                    .add(false)
                            );
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                            .put("type", "boolean")
                                            .put("nullable", true)));
                        } else if (param.endsWith("__B64") || param.endsWith("__Base64")) {
                            // Base64 values are strings with format byte, which is how OpenAPI 3.0
                            // marks base64-encoded data.
                            example.put(param, "Base64EncodedValue");
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "string")
                                    .put("format", "byte"));
                        } else if (param.endsWith("__n_B64") || param.endsWith("__nullable_Base64")) {
                            example.put(param, "Base64EncodedValue");
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "string")
                                    .put("format", "byte")
                                    .put("nullable", true));
                        } else if (param.endsWith("__JO") || param.endsWith("__JsonObject")) {
                            // JSON object and array parameters get an empty object or array as
                            // their example and no inner schema.
                            example.set(param, JsonNodeFactory.instance.objectNode());
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "object"));
                        } else if (param.endsWith("__n_JO") || param.endsWith("__nullable_JsonObject")) {
                            example.set(param, JsonNodeFactory.instance.objectNode());
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "object")
                                    .put("nullable", true));
                        } else if (param.endsWith("__JA") || param.endsWith("__JsonArray")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode());
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array"));
                        } else if (param.endsWith("__n_JA") || param.endsWith("__nullable_JsonArray")) {
                            example.set(param, JsonNodeFactory.instance.arrayNode());
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .put("nullable", true));
                        } else if (param.endsWith("__S") || param.endsWith("__String")) {
                            example.put(param, "Value of String");
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "string"));
                        } else if (param.endsWith("__n_S") || param.endsWith("__nullable_String")) {
                            example.put(param, "Value of String");
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .put("type", "string")
                                    .put("nullable", true));
                        } else {
                            // A name with no known suffix, such as plain id, accepts any JSON type
                            // in the body. Its schema is a oneOf over string, number, integer,
                            // boolean, array and object.
                            example.put(param, "Value of any nullable type");
                            ArrayNode oneOf = JsonNodeFactory.instance.arrayNode();
                            properties.set(param, JsonNodeFactory.instance.objectNode()
                                    .set("oneOf", oneOf));
                            oneOf.add(JsonNodeFactory.instance.objectNode()
                                    .put("type", "string"));
                            oneOf.add(JsonNodeFactory.instance.objectNode()
                                    .put("type", "number"));
                            oneOf.add(JsonNodeFactory.instance.objectNode()
                                    .put("type", "integer"));
                            oneOf.add(JsonNodeFactory.instance.objectNode()
                                    .put("type", "boolean"));
                            // An empty items schema allows elements of any type. On the object
                            // alternative, additionalProperties true allows any keys.
                            oneOf.add(JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()));
                            oneOf.add(JsonNodeFactory.instance.objectNode()
                                    .put("type", "object")
                                    .put("additionalProperties", true));
                        }
                    }
                } else {
                    // add parameters to path
                    for (String param : statementParams) {
                        // Each select or delete parameter becomes a required path parameter whose
                        // name matches the placeholder built into the path key above.
                        ObjectNode parameterObject = JsonNodeFactory.instance.objectNode();
                        parameters.add(parameterObject);

                        parameterObject.put("name", param);
                        parameterObject.put("in", "path");
                        parameterObject.put("description", "Value of " + param);
                        parameterObject.put("required", true);

                        // Schema object
                        ObjectNode schema = JsonNodeFactory.instance.objectNode();
                        parameterObject.set("schema", schema);

                        // Uses the same suffix table as the request body, but writes only the
                        // schema and no example.
                        if (param.endsWith("__N") || param.endsWith("__Number")) {
                            schema.put("type", "number");
                        } else if (param.endsWith("__n_N") || param.endsWith("__nullable_Number")) {
                            schema.put("type", "number");
                            schema.put("nullable", true);
                        } else if (param.endsWith("__I") || param.endsWith("__Integer")) {
                            schema.put("type", "integer");
                        } else if (param.endsWith("__n_I") || param.endsWith("__nullable_Integer")) {
                            schema.put("type", "integer");
                            schema.put("nullable", true);
                        } else if (param.endsWith("__B") || param.endsWith("__Boolean")) {
                            schema.put("type", "boolean");
                        } else if (param.endsWith("__n_B") || param.endsWith("__nullable_Boolean")) {
                            schema.put("type", "boolean");
                            schema.put("nullable", true);
                        } else if (param.endsWith("__S_A") || param.endsWith("__String_Array")) {
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "string"));
                        } else if (param.endsWith("__n_S_A") || param.endsWith("__nullable_String_Array")) {
                            // In this nullable array variant, nullable is set on the array schema
                            // itself.
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "string"));
                            schema.put("nullable", true);
                        } else if (param.endsWith("__N_A") || param.endsWith("__Number_Array")) {
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "number"));
                        } else if (param.endsWith("__n_N_A") || param.endsWith("__nullable_Number_Array")) {
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "number"));
                            schema.put("nullable", true);
                        } else if (param.endsWith("__I_A") || param.endsWith("__Integer_Array")) {
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "integer"));
                        } else if (param.endsWith("__n_I_A") || param.endsWith("__nullable_Integer_Array")) {
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "integer"));
                            schema.put("nullable", true);
                        } else if (param.endsWith("__B_A") || param.endsWith("__Boolean_Array")) {
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "boolean"));
                        } else if (param.endsWith("__n_B_A") || param.endsWith("__nullable_Boolean_Array")) {
                            schema.put("type", "array");
                            schema.set("items", JsonNodeFactory.instance.objectNode()
                                    .put("type", "boolean"));
                            schema.put("nullable", true);
                        } else if (param.endsWith("__B64") || param.endsWith("__Base64")) {
                            schema.put("type", "string");
                            schema.put("format", "byte");
                        } else if (param.endsWith("__n_B64") || param.endsWith("__nullable_Base64")) {
                            schema.put("type", "string");
                            schema.put("format", "byte");
                            schema.put("nullable", true);
                        } else if (param.endsWith("__JO") || param.endsWith("__JsonObject")) {
                            schema.put("type", "object");
                        } else if (param.endsWith("__n_JO") || param.endsWith("__nullable_JsonObject")) {
                            schema.put("type", "object");
                            schema.put("nullable", true);
                        } else if (param.endsWith("__JA") || param.endsWith("__JsonArray")) {
                            schema.put("type", "array");
                        } else if (param.endsWith("__n_JA") || param.endsWith("__nullable_JsonArray")) {
                            schema.put("type", "array");
                            schema.put("nullable", true);
                        } else if (param.endsWith("__S") || param.endsWith("__String")) {
                            schema.put("type", "string");
                        } else if (param.endsWith("__n_S") || param.endsWith("__nullable_String")) {
                            schema.put("type", "string");
                            schema.put("nullable", true);
                        } else {
                            // Without a known suffix, a path parameter is typed as a plain string.
                            // In the body, by contrast, such a name allows any type.
                            schema.put("type", "string");
                        }
                    }
                }
                // Links the operation to the X-API-KEY scheme declared in components. The empty
                // array is the scope list, which apiKey schemes leave empty.
                if ("api_key".equals(statement.getAccessControlMethod())) {
                    // Security object
                    ObjectNode security = JsonNodeFactory.instance.objectNode();
                    method.set("security", JsonNodeFactory.instance.arrayNode()
                            .add(security));
                    security.set("X-API-KEY", JsonNodeFactory.instance.arrayNode());
                }
            }
        } else {
            // The stub keeps openapi, info and an empty paths object, so it still forms a valid
            // document, but it has no servers, tags or components.
            openApiSpec.put("openapi", "3.0.1");
            openApiSpec.set("info", JsonNodeFactory.instance.objectNode()
                    .put("title", appTitle)
                    .put("description", "The Genericy license has expired. Please contact the administrator.")
                    .put("version", appVersion)
            );
            openApiSpec.set("paths", JsonNodeFactory.instance.objectNode());
        }

        // Both the full and the stub document are returned with status 200. Only the contact
        // checks above produce other statuses.
        return ResponseEntity.ok(openApiSpec);
    }
}
