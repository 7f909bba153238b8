package billing.error;

/**
 * A failure reported by the billing service while querying or changing purchases.
 */
public class BillingException extends Exception {
    public BillingException(String message) {
        super(message);
    }

    public BillingException(String message, Throwable cause) {
        super(message, cause);
    }
}
