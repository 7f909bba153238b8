package billing.service;

/**
 * The license server answered, but the answer cannot be used (empty or unreadable).
 */
public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }

    public InvalidResponseException(Throwable cause) {
        super(cause);
    }
}
