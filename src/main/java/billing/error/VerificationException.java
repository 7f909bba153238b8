package billing.error;

/**
 * A license or payment value that does not pass verification, e.g. an unknown state code.
 */
public class VerificationException extends Exception {
    public VerificationException(String message) {
        super(message);
    }
}
