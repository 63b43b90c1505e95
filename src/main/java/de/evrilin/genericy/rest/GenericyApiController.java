/*
 * Exposes the administration endpoints under /genericy for statements, settings, instance id,
 * license, allowed origins, contact and target JDBC configuration, plus login, logout and login
 * check. Each handler takes its own method name by reflection, draws a random runId, logs entry,
 * delegates to GenericyApiManager or TargetDbManager, and logs the returned status before passing
 * the response back unchanged. All handlers except checkLogin, login, logout,
 * checkLicenseAgreement and acceptLicenseAgreement first answer 401 unless the session attribute
 * "user" equals "admin".
 */
package de.evrilin.genericy.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jcraft.jsch.JSchException;

import de.evrilin.genericy.manager.GenericyApiManager;
import de.evrilin.genericy.manager.TargetDbManager;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Genericy API controller
 * 
 */
@RestController
@RequestMapping("/genericy")
public class GenericyApiController {

	/**
	 * One logger for all handlers; the Entering and Leaving lines of a request share its runId, so
	 * lines from interleaved requests can be told apart.
	 */
	private static final Logger log = LoggerFactory.getLogger(GenericyApiController.class);

	/**
	 * Receives the delegated calls of most endpoints; checkLogin calls the static
	 * GenericyApiManager.checkLogin instead, and the two targetJdbcConfiguration endpoints use
	 * targetDbManager.
	 */
	@Autowired
	private GenericyApiManager genericyApiManager;

	@Autowired
	private TargetDbManager targetDbManager;

	/**
	 * POST with no body; only the logged-in admin gets past the session check, and the manager's
	 * response is returned as it is.
	 */
	@PostMapping("/insert-example-chinook-genericy-statements")
	public ResponseEntity<?> insertExampleChinookGenericyStatements(HttpSession session) {
		// The empty anonymous subclass exists only so getEnclosingMethod can report the method it
		// sits in, here "insertExampleChinookGenericyStatements"; copying the block into another
		// handler picks up that handler's name without edits.
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		// A fresh random UUID for each call; it appears in both log lines of this request.
		String runId = UUID.randomUUID().toString();
		// The null test runs first, so equals is never called on a missing attribute; any value
		// other than the string "admin" gives 401 with an empty body before the manager is
		// touched.
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.insertExampleChinookGenericyStatements();
		// Logged only after the manager returns; if it throws, no Leaving line is written for this
		// runId.
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Admin-only listing of the statements, built entirely by the manager.
	 */
	@GetMapping("/statements")
	public ResponseEntity<?> getStatements(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.getStatements();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * The JSON body is bound to an ObjectNode and forwarded unread; the manager interprets its
	 * fields.
	 */
	@PutMapping("/statement")
	public ResponseEntity<?> putStatement(@RequestBody ObjectNode putStatementBody, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.putStatement(putStatementBody);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * The id path segment is passed on as a raw string with no format check here; the denied log
	 * line records the id, the entry line does not.
	 */
	@GetMapping("/statement/{id}/history")
	public ResponseEntity<?> getStatementHistory(@PathVariable(name = "id") String id, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {}; id {};", apiMethod, runId, id);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.getStatementHistory(id);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Declared as ResponseEntity<Void>, so only status and headers come back; unlike the other
	 * handlers, the entry log line records the id.
	 */
	@DeleteMapping("/statement/{id}")
	public ResponseEntity<Void> deleteStatement(@PathVariable(name = "id") String id, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {}; id {};", apiMethod, runId, id);
		ResponseEntity<Void> response = genericyApiManager.deleteStatement(id);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Same shape as putStatement: the admin check comes first, then the body goes to the manager
	 * untouched.
	 */
	@PutMapping("/settings")
	public ResponseEntity<Void> putSettings(@RequestBody ObjectNode settingsBody, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<Void> response = genericyApiManager.putSettings(settingsBody);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * status(401).build() fits ResponseEntity<ObjectNode> because build() infers its body type, so
	 * the denial carries no body.
	 */
	@GetMapping("/settings")
	public ResponseEntity<ObjectNode> getSettings(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<ObjectNode> response = genericyApiManager.getSettings();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Admin-only read of the instance id, returned as the JSON object the manager builds.
	 */
	@GetMapping("/instanceId")
	public ResponseEntity<ObjectNode> getInstanceId(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<ObjectNode> response = genericyApiManager.getInstanceId();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * No admin check: the answer comes from the session through the static
	 * GenericyApiManager.checkLogin, so anonymous callers reach it too.
	 */
	@GetMapping("/checkLogin")
	public ResponseEntity<?> checkLogin(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = GenericyApiManager.checkLogin(session);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Open to callers without an admin session; both the body and the session are handed to the
	 * manager.
	 */
	@PostMapping("/login")
	public ResponseEntity<?> login(@RequestBody ObjectNode body, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.login(body, session);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * No admin check; the session is handed to the manager.
	 */
	@GetMapping("/logout")
	public ResponseEntity<?> logout(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.logout(session);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Unlike checkLicenseAgreement below, checking the license itself requires the admin session.
	 */
	@GetMapping("/checkLicense")
	public ResponseEntity<?> checkLicense(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.checkLicense();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Takes no session at all, so any caller may query the agreement state.
	 */
	@GetMapping("/checkLicenseAgreement")
	public ResponseEntity<?> checkLicenseAgreement() {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.checkLicenseAgreement();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Also takes no session, so accepting the agreement is not limited to the admin here.
	 */
	@PostMapping("/acceptLicenseAgreement")
	public ResponseEntity<?> acceptLicenseAgreement() {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.acceptLicenseAgreement();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Admin-only; the body is passed through to the manager unread.
	 */
	@PostMapping("/checkSqlStatement")
	public ResponseEntity<?> checkSqlStatement(@RequestBody ObjectNode checkSqlStatementBody, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.checkSqlStatement(checkSqlStatementBody);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Admin-only write; the body goes to the manager unread.
	 */
	@PutMapping("/allowedOrigins")
	public ResponseEntity<?> putAllowedOrigins(@RequestBody ObjectNode putAllowedOriginsBody, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.putAllowedOrigins(putAllowedOriginsBody);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Admin-only read counterpart of putAllowedOrigins.
	 */
	@GetMapping("/allowedOrigins")
	public ResponseEntity<?> getAllowedOrigins(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.getAllowedOrigins();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Admin-only; the body is passed on to the manager unread.
	 */
	@PutMapping("/contact")
	public ResponseEntity<?> putContact(@RequestBody ObjectNode putContactBody, HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.putContact(putContactBody);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Admin-only read counterpart of putContact.
	 */
	@GetMapping("/contact")
	public ResponseEntity<?> getContact(HttpSession session) {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = genericyApiManager.getContact();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Delegates to targetDbManager rather than genericyApiManager; a JsonProcessingException from
	 * it is not caught here and propagates to Spring.
	 */
	@GetMapping("/targetJdbcConfiguration")
	public ResponseEntity<ObjectNode> getTargetJdbcConfiguration(HttpSession session) throws JsonProcessingException {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<ObjectNode> response = targetDbManager.getTargetJdbcConfiguration();
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

	/**
	 * Also handled by targetDbManager; JsonProcessingException and JSchException both leave the
	 * handler uncaught, so no Leaving line is logged when either is thrown.
	 */
	@PutMapping("/targetJdbcConfiguration")
	public ResponseEntity<?> putTargetJdbcConfiguration(@RequestBody ObjectNode putTargetJdbcConfigurationBody, HttpSession session)
			throws JsonProcessingException, JSchException {
		String apiMethod = new Object() {
		}.getClass().getEnclosingMethod().getName();
		String runId = UUID.randomUUID().toString();
		if (session.getAttribute("user") == null || !session.getAttribute("user").equals("admin")) {
			log.info("Access denied {} -> runId {};", apiMethod, runId);
			return ResponseEntity.status(401).build();
		}
		log.info("Entering {} -> runId {};", apiMethod, runId);
		ResponseEntity<?> response = targetDbManager.putTargetJdbcConfiguration(putTargetJdbcConfigurationBody);
		log.info("Leaving  {} -> runId {}; status {};", apiMethod, runId, response.getStatusCode());
		return response;
	}

}
