package de.evrilin.genericy.error;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An exception carrying an HTTP status code that can be rendered as a JSON message.
 */
public class HttpStatusException extends Exception {

    /**
     * Stays 0 when the message-only or message-and-cause constructor is used, so toJson then
     * reports 0.
     */
    private int statusCode;

    /**
     * Constructs a new HTTP status exception with the specified detail message and status code.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
     * @param statusCode the HTTP status code
     */
    public HttpStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Constructs a new HTTP status exception with the specified detail message.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
     */
    public HttpStatusException(String message) {
        super(message);
    }

    /**
     * Constructs a new HTTP status exception with the specified detail message and cause.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method)
     */
    public HttpStatusException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Converts this HTTP status exception into a JSON object node.
     *
     * @return an {@link ObjectNode} containing the status code and message
     */
    public ObjectNode toJson() {
        // Produces, for example, {"httpStatusCode":404,"message":"Not found"}. The message field
        // is null when the exception has no message.
        ObjectNode retNode = JsonNodeFactory.instance.objectNode();
        retNode.put("httpStatusCode", getStatusCode());
        retNode.put("message", getMessage());
        return retNode;
    }

    /**
     * Returns the HTTP status code associated with this exception.
     *
     * @return the status code
     */
    public int getStatusCode() {
        return statusCode;
    }
}
