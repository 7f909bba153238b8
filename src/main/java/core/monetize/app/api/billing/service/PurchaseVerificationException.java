package core.monetize.app.api.billing.service;

/**
 * A store purchase whose data cannot be read or trusted.
 */
public class PurchaseVerificationException extends Exception {
    public PurchaseVerificationException(String message) {
        super(message);
    }

    public PurchaseVerificationException(Throwable cause) {
        super(cause);
    }
}
