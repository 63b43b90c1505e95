/*
 * Serves the OpenAPI document at /openapi/v3/api-docs by delegating to GenericyOpenapiManager,
 * logging entry and exit under a per-request runId as the other controllers do.
 */
package de.evrilin.genericy.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.manager.GenericyOpenapiManager;

import jakarta.servlet.http.HttpSession;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Genericy OpenAPI controller
 * 
 */
@RestController
@RequestMapping("/openapi/v3")
public class GenericyOpenapiController {

	private static final Logger log = LoggerFactory.getLogger(GenericyOpenapiController.class);

	@Autowired
	private GenericyOpenapiManager genericyOpenapiManager;

	/**
	 * No login check is made here; the session is passed to the manager, and its response, status
	 * included, is returned unchanged.
	 */
	@GetMapping("/api-docs")
	public ResponseEntity<ObjectNode> getApiDocs(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<ObjectNode> response = genericyOpenapiManager.getApiDocs(session);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

}
