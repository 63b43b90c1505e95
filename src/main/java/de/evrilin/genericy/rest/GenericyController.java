/*
 * Serves the stored statements themselves: GET, POST, PUT and DELETE on "/{statementName}" run the
 * select, insert, update or delete path of GenericyManager for that name. The two negative
 * lookaheads in the path pattern keep names starting with "swagger-ui" or "genericy" from binding
 * here, so "/albums" gives statementName "albums" while "/genericy/statements" does not match.
 * Each call passes the optional X-API-KEY header (null when absent) and whether the session holds
 * the admin login; the controller itself never refuses a request.
 */
package de.evrilin.genericy.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.manager.GenericyManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Genericy controller
 * 
 */
@RestController
public class GenericyController {

	private static final Logger log = LoggerFactory.getLogger(GenericyController.class);

	@Autowired
	private GenericyManager genericyManager;

	@GetMapping("/{statementName:^(?!swagger-ui)(?!genericy).*$}/**")
	public ResponseEntity<?> select(@PathVariable(name = "statementName") String statementName, HttpServletRequest request, @RequestHeader(value = "X-API-KEY", required = false) String apiKey, @RequestParam(name = "format", required = false) String dataTypeFormatRequestParam, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		// Unknown formats are not errors: valueOf matches the enum constant name exactly, so
		// "format=foo" throws IllegalArgumentException, which is swallowed and, like an absent
		// parameter, ends at json.
		DataTypeFormat dataTypeFormat = null;
		if (dataTypeFormatRequestParam != null) {
			try {
				dataTypeFormat = DataTypeFormat.valueOf(dataTypeFormatRequestParam);
			} catch (IllegalArgumentException iaex) {
			}
		}
		if (dataTypeFormat == null) {
			dataTypeFormat = DataTypeFormat.json;
		}
		log.info("Entering {} -> runId {}; dataTypeFormat {};", apiMethod, runId, dataTypeFormat != null ? dataTypeFormat : "json");
		ResponseEntity<?> response = genericyManager.select(statementName, request, apiKey, dataTypeFormat, checkLogin(session));
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * POST and PUT match exactly one path segment and take a JSON body, unlike GET and DELETE,
	 * which accept trailing segments.
	 */
	@PostMapping("/{statementName:^(?!swagger-ui)(?!genericy).*$}")
	public ResponseEntity<?> insert(@PathVariable(name = "statementName") String statementName, @RequestBody ObjectNode insertBody, @RequestHeader(value = "X-API-KEY", required = false) String apiKey, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyManager.insert(statementName, insertBody, apiKey, checkLogin(session));
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	@PutMapping("/{statementName:^(?!swagger-ui)(?!genericy).*$}")
	public ResponseEntity<?> update(@PathVariable(name = "statementName") String statementName, @RequestBody ObjectNode updateBody, @RequestHeader(value = "X-API-KEY", required = false) String apiKey, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyManager.update(statementName, updateBody, apiKey, checkLogin(session));
		log.info("Leaving {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	@DeleteMapping("/{statementName:^(?!swagger-ui)(?!genericy).*$}/**")
	public ResponseEntity<?> delete(@PathVariable(name = "statementName") String statementName, HttpServletRequest request, @RequestHeader(value = "X-API-KEY", required = false) String apiKey, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyManager.delete(statementName, request, apiKey, checkLogin(session));
		log.info("Leaving {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * True only for a non-null session whose "user" attribute equals "admin"; a null session or
	 * attribute gives false rather than an exception. It is public and static because
	 * DynamicRedirectController calls it as well.
	 */
	public static boolean checkLogin(HttpSession session) {
		return session != null && session.getAttribute("user") != null && session.getAttribute("user").equals("admin");
	}	

}
