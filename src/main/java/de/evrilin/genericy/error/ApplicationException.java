/*
 * Unchecked exception carrying only a message, with no cause or status code.
 */
package de.evrilin.genericy.error;

public class ApplicationException extends RuntimeException {

    public ApplicationException(String message) {
        super(message);
    }

}
