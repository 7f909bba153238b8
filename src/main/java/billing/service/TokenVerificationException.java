package billing.service;

/**
 * A signed token whose signature does not verify; the answer carrying it is not usable.
 */
public class TokenVerificationException extends InvalidResponseException {
    public TokenVerificationException(String message) {
        super(message);
    }

    public TokenVerificationException(Throwable cause) {
        super(cause);
    }
}
