/*
 * Parses an SQL string with Spring's NamedParameterUtils and copies the parser's private results
 * (parameter names, index arrays and three counts) out of the ParsedSql object by reflection into
 * final fields. All reading happens once in the constructor, so the getters only return stored
 * values, and any failure to find or read a field surfaces as a RuntimeException when the object
 * is built.
 */
package de.evrilin.genericy.sql;

import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;

// Exposes the parameter details of a parsed SQL statement
public class SqlParameterInfo {
    private static final Logger log = LoggerFactory.getLogger(SqlParameterInfo.class);

    /**
     * These are the same list objects held by parsedSql, not copies, so changes made through the
     * getters also show in the ParsedSql returned by getParsedSql.
     */
    private final List<String> parameterNames;
    private final List<int[]> parameterIndexes;
    private final int namedParameterCount;
    private final int unnamedParameterCount;
    private final int totalParameterCount;
    private final String sql;
    private final ParsedSql parsedSql;

    @SuppressWarnings("unchecked")
    public SqlParameterInfo(final String sql) {
        this.sql = sql;
        this.parsedSql = NamedParameterUtils.parseSqlStatement(sql);
        Class<?> clazz = parsedSql.getClass();

        // The parser results are read from the private fields of ParsedSql via reflection
        Field parameterNamesField;
        Field parameterIndexesField;
        Field namedParameterCountField;
        Field unnamedParameterCountField;
        Field totalParameterCountField;

        // The names must match the private fields of the Spring version on the classpath; a
        // renamed or removed field becomes a RuntimeException wrapping NoSuchFieldException.
        try {
            parameterNamesField = clazz.getDeclaredField("parameterNames");
            parameterIndexesField = clazz.getDeclaredField("parameterIndexes");
            namedParameterCountField = clazz.getDeclaredField("namedParameterCount");
            unnamedParameterCountField = clazz.getDeclaredField("unnamedParameterCount");
            totalParameterCountField = clazz.getDeclaredField("totalParameterCount");
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Field not found", e);
        } catch (SecurityException e) {
            throw new RuntimeException("Field not found", e);
        }

        // Needed because the fields are private; without it the get calls below would throw
        // IllegalAccessException.
        parameterNamesField.setAccessible(true);
        parameterIndexesField.setAccessible(true);
        namedParameterCountField.setAccessible(true);
        unnamedParameterCountField.setAccessible(true);
        totalParameterCountField.setAccessible(true);

        try {
            parameterNames = (List<String>) parameterNamesField.get(parsedSql);
            parameterIndexes = (List<int[]>) parameterIndexesField.get(parsedSql);
            // The count fields come back boxed as Integer and are unboxed into the int fields.
            namedParameterCount = (Integer) namedParameterCountField.get(parsedSql);
            unnamedParameterCount = (Integer) unnamedParameterCountField.get(parsedSql);
            totalParameterCount =  (Integer) totalParameterCountField.get(parsedSql);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Field not found", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Field not found", e);
        }
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public List<int[]> getParameterIndexes() {
        return parameterIndexes;
    }

    public int getNamedParameterCount() {
        return namedParameterCount;
    }

    public int getUnnamedParameterCount() {
        return unnamedParameterCount;
    }

    public int getTotalParameterCount() {
        return totalParameterCount;
    }

    public String getSql() {
        return sql;
    }

    public ParsedSql getParsedSql() {
        return parsedSql;
    }
}
