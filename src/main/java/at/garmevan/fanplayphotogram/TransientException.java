/*
 * Unchecked exception with an optional message and cause, adding no fields or behaviour beyond
 * RuntimeException.
 */
package at.garmevan.fanplayphotogram;

public class TransientException extends RuntimeException {
    public TransientException() {
        super();
    }

    public TransientException(String message) {
        super(message);
    }

    public TransientException(String message, Throwable cause) {
        super(message, cause);
    }
}
