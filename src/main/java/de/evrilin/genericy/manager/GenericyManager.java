/*
 * Routes the four data operations on a named stored statement to a StatementController, building a
 * new controller for each call from the three injected collaborators. No controller instance is
 * kept or shared between calls, and every argument is passed through unchanged, so the behaviour
 * of select, insert, update and delete lives entirely in StatementController.
 */
package de.evrilin.genericy.manager;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.sql.StatementController;
import de.evrilin.genericy.rest.DataTypeFormat;
import de.evrilin.genericy.service.GenericyService;
import de.evrilin.genericy.service.SqlStatementAnalyzerService;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class GenericyManager {

    private static final Logger log = LoggerFactory.getLogger(GenericyManager.class);

    private final GenericyService genericyService;
    private final NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate;
    private final SqlStatementAnalyzerService sqlStatementAnalyzerService;

    /**
     * The qualifier picks the bean named genericyConfigDbJdbcTemplate for the template parameter;
     * the same three collaborators are handed to every controller built below.
     */
    @Autowired
    public GenericyManager(
            GenericyService genericyService,
            @Qualifier("genericyConfigDbJdbcTemplate") NamedParameterJdbcTemplate genericyConfigDbJdbcTemplate,
            SqlStatementAnalyzerService sqlStatementAnalyzerService) {
        this.genericyService = genericyService;
        this.genericyConfigDbJdbcTemplate = genericyConfigDbJdbcTemplate;
        this.sqlStatementAnalyzerService = sqlStatementAnalyzerService;
    }

    /**
     * A fresh StatementController per call means nothing from one request carries over to the
     * next; the request, key, format and all flag go straight through.
     */
    public ResponseEntity<?> select(String statementName, HttpServletRequest request, String apiKey,
            DataTypeFormat dataTypeFormat, boolean all) {
        StatementController statementController = new StatementController(genericyService,
                genericyConfigDbJdbcTemplate, sqlStatementAnalyzerService);
        return statementController.select(statementName, request, apiKey, dataTypeFormat, all);
    }

    public ResponseEntity<?> insert(String statementName, ObjectNode body, String apiKey, boolean all) {
        StatementController statementController = new StatementController(genericyService,
                genericyConfigDbJdbcTemplate, sqlStatementAnalyzerService);
        return statementController.insert(statementName, body, apiKey, all);
    }

    public ResponseEntity<?> update(String statementName, ObjectNode body, String apiKey, boolean all) {
        StatementController statementController = new StatementController(genericyService,
                genericyConfigDbJdbcTemplate, sqlStatementAnalyzerService);
        return statementController.update(statementName, body, apiKey, all);
    }

    /**
     * Like select, delete takes the HTTP request rather than a JSON body, while insert and update
     * take the body.
     */
    public ResponseEntity<?> delete(String statementName, HttpServletRequest request, String apiKey, boolean all) {
        StatementController statementController = new StatementController(genericyService,
                genericyConfigDbJdbcTemplate, sqlStatementAnalyzerService);
        return statementController.delete(statementName, request, apiKey, all);
    }

}
