package billing.error;

import billing.purchase.BillingResponse;

/**
 * A billing call that answered with a response code other than OK; result holds that code.
 */
public class BillingResultException extends BillingException {
    public final BillingResponse result;

    public BillingResultException(BillingResponse result) {
        super("Billing response: " + result);
        this.result = result;
    }

    public BillingResultException(BillingResponse result, String message) {
        super(message + " : " + result);
        this.result = result;
    }
}
