/*
 * Turns request bodies that Spring cannot read, such as malformed JSON, into a 400 response with a
 * small JSON error object, for every controller in the application.
 */
package de.evrilin.genericy.error;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;

@ControllerAdvice
public class JsonParseErrorHandler {


    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<?> handleJsonParseError(HttpMessageNotReadableException e, WebRequest request) {
        // The exception's own message is appended, so the client sees the parser's complaint, and
        // the body takes the form {"error": "JSON parse error: ..."}.
        String errorMessage = "JSON parse error: " + e.getMessage();
        ObjectNode errorNode = JsonNodeFactory.instance.objectNode();
        errorNode.put("error", errorMessage);
        return ResponseEntity.status(400).body(errorNode);
    }
}
