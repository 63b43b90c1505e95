/*
 * Adds CORS response headers for requests whose Origin header matches a cached set of allowed
 * origins, and lets callers read and replace the origin list kept in the config database.
 * updateAllowedOrigins merges the built-in constants, the optional development origin, the
 * database value and the ALLOWED_ORIGINS environment variable into a new set and swaps it into the
 * shared AtomicReference, which the filter only reads. The constructor builds the set once and
 * writeDbAllowedOrigins rebuilds it after a successful upsert, so database edits made any other
 * way take effect only at the next rebuild.
 */
package de.evrilin.genericy.component;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.service.EnvironmentService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class AccessControlHeader extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(AccessControlHeader.class);

    /**
     * Comma-separated like the database and environment values, so every source can be joined with
     * commas and split once in updateAllowedOrigins.
     */
    public static final String ALWAYS_REQUIRED_ALLOWED_ORIGINS = "http://localhost:8888" +
    ",https://app.webapp.example" +
    ",https://www.webapp.example";

    public static final String DEVELOPMENT_ALLOWED_ORIGINS = "http://localhost:3000";

    private final boolean developmentMode;

    /**
     * Replaced as a whole on each rebuild and never changed afterwards, so request threads see
     * either the old or the new complete set without locking.
     */
    private final AtomicReference<Set<String>> currentAllowedOrigins;

    private final NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;

    private final EnvironmentService environmentService;

    public AccessControlHeader(
            @Qualifier("genericyConfigDbJdbcTemplate") NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate,
            EnvironmentService environmentService,
            @Value("${genericy.development-mode:false}") boolean developmentMode) {
        this.currentAllowedOrigins = new AtomicReference<>(new LinkedHashSet<>());
        this.genericyConfigDbJdbcTemplate = genericyConfigDbJdbcTemplate;
        this.environmentService = environmentService;
        // developmentMode comes in as an argument, so this first build already holds the
        // development origin.
        this.developmentMode = developmentMode;
        updateAllowedOrigins();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            FilterChain filterChain) throws ServletException, IOException {

        // Retrieve the `Origin` header from the HTTP request.
        String origin = httpServletRequest.getHeader("Origin");

        // Matching is exact string equality on the whole header, so scheme, host and port must all
        // equal an entry; a request with no Origin or an unlisted one gets no CORS headers but is
        // still passed on below, not rejected.
        if (origin != null && currentAllowedOrigins.get().contains(origin)) {
            // Add the Cross-Origin Resource Sharing (CORS) headers to the HTTP response.
            log.info("Adding CORS headers for origin: {}", origin);
            httpServletResponse.addHeader("Access-Control-Allow-Origin", origin);
            httpServletResponse.addHeader("Access-Control-Allow-Credentials", "true");
            httpServletResponse
                    .addHeader(
                            "Access-Control-Allow-Headers",
                            "Authorization,Accept,Origin,DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Content-Range,Range,X-Slug");
            httpServletResponse.addHeader("Access-Control-Allow-Methods", "GET,POST,OPTIONS,PUT,DELETE,PATCH");
        }

        // Call the next filter in the chain of filters to continue processing the HTTP
        // request and response.
        filterChain.doFilter(httpServletRequest, httpServletResponse);
    }

    public void updateAllowedOrigins() {
        // The empty default means a missing variable adds no entries.
        String envOrigins = environmentService.getEnvVariable("ALLOWED_ORIGINS", "");

        log.debug("Environment origins: {}", envOrigins);

        String dbAllowedOrigins = getDbAllowedOrigins();
        String allowedOriginsString = "";

        // The two branches differ only in whether the database string follows the constants; a
        // blank database value, including the empty string returned when the query fails, adds
        // nothing.
        if (dbAllowedOrigins.isBlank()) {
            allowedOriginsString = ALWAYS_REQUIRED_ALLOWED_ORIGINS +
                    (developmentMode ? "," + DEVELOPMENT_ALLOWED_ORIGINS : "") +
                    (envOrigins.isBlank() ? "" : "," + envOrigins);
        } else {
            allowedOriginsString = ALWAYS_REQUIRED_ALLOWED_ORIGINS +
                    "," + dbAllowedOrigins +
                    (developmentMode ? "," + DEVELOPMENT_ALLOWED_ORIGINS : "") +
                    (envOrigins.isBlank() ? "" : "," + envOrigins);
        }

        Set<String> newSet = new LinkedHashSet<>();
        // Example: a database value of " a , ,b" gives pieces " a ", " " and "b"; trimming and
        // skipping blanks keeps "a" and "b", and the LinkedHashSet drops repeats while keeping
        // first-seen order.
        String[] arr = allowedOriginsString.split(",");

        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = arr[i].trim();
                if (!arr[i].isBlank()) {
                    newSet.add(arr[i]);
                    log.info("Allowed origin: {}", arr[i]);
                }
            }
        }

        // Publishing only after the set is fully built keeps concurrent filter calls from seeing a
        // half-filled set.
        currentAllowedOrigins.set(newSet);
    }

    /**
     * Returns the stored comma-separated value, or the empty string when the query throws a
     * DataAccessException, which includes the case of no matching row, so an unreachable config
     * database falls back to the other sources.
     */
    public String getDbAllowedOrigins() {
        String dbAllowedOrigins = "";

        try {
            dbAllowedOrigins = genericyConfigDbJdbcTemplate.queryForObject(
                    "SELECT value FROM genericy_config WHERE name = 'allowed_origins'",
                    new MapSqlParameterSource(),
                    String.class);
        } catch (DataAccessException e) {
            log.warn("Could not read allowed origins from database. Using default values.");
        }

        return dbAllowedOrigins;
    }

    /**
     * Reports the raw string of each source separately rather than the merged set, so the
     * development origin and the removal of duplicates do not show here.
     */
    public ObjectNode getAllAllowedOrigins() {
        var envOrigins = environmentService.getEnvVariable("ALLOWED_ORIGINS", "");
        var dbAllowedOrigins = getDbAllowedOrigins();
        var data = JsonNodeFactory.instance.objectNode();

        data.put("additionalOrigins", dbAllowedOrigins);
        data.put("environmentOrigins", envOrigins);
        data.put("alwaysRequiredOrigins", ALWAYS_REQUIRED_ALLOWED_ORIGINS);

        return data;
    }

    public ResponseEntity<?> writeDbAllowedOrigins(ObjectNode data) {
        // The upsert creates the row on the first save and overwrites it on later ones; the named
        // parameter :value appears twice but is bound once.
        String sqlQuery = "INSERT INTO genericy_config (name, value) VALUES ('allowed_origins', :value) ON CONFLICT (name) DO UPDATE SET value = :value";
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("value", data.get("additionalOrigins").asText().trim());

        int result = genericyConfigDbJdbcTemplate.update(
                sqlQuery,
                mapSqlParameterSource);

        // Only exactly one affected row counts as success; the cached set is rebuilt before
        // answering so the new origins apply from the next request on.
        if (result == 1) {
            updateAllowedOrigins();
            return ResponseEntity.ok().build();
        }
        return ResponseEntity.status(400).build();
    }

}
