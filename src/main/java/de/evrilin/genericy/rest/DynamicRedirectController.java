/*
 * Sends the root path on with a 302 to one of two pages: the admin page while nobody is logged in
 * and no contact row exists in genericy_config, and the Swagger UI in every other case.
 */
package de.evrilin.genericy.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.evrilin.genericy.service.GenericyService;

import jakarta.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class DynamicRedirectController {

    @Autowired
    private GenericyService genericyService;

    @GetMapping("/")
    public ResponseEntity<Void> handleRequest(HttpSession session) {

        boolean loggedIn = GenericyController.checkLogin(session);

        // The query has no parameters, so an empty MapSqlParameterSource is passed; a null result
        // from fetchOne counts as no contact being configured.
        ObjectNode contact = genericyService.fetchOne("SELECT value FROM genericy_config WHERE name = 'contact'",
            new MapSqlParameterSource(), 1);

        if (!loggedIn && contact == null) {
	        HttpHeaders headers = new HttpHeaders();
	        // The Location is relative, so the browser resolves it against the requested root
	        // path.
	        headers.add("Location", "genericy/admin.html");
	        return ResponseEntity.status(302).headers(headers).build(); // 302 Found (temporary redirect)
        } else {
	        HttpHeaders headers = new HttpHeaders();
	        headers.add("Location", "swagger-ui/index.html");
	        return ResponseEntity.status(302).headers(headers).build(); // 302 Found (temporary redirect)
        }

    }

}
