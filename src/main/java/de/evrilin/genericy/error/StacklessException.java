package de.evrilin.genericy.error;

/**
 * A runtime exception that does not fill in its stack trace.
 */
public class StacklessException extends RuntimeException {

    public StacklessException(String message) {
        super(message);
    }


    /**
     * Returning this skips capturing the stack, so a printed trace shows only the class and
     * message.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
