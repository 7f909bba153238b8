package billing.service;

import com.telralix.utilsone.inapppurchase.billing.datatypes.PaymentState;

/**
 * A license obtained by exchanging a store purchase; it also carries the purchase's payment state.
 */
public interface ExtendedLicense extends License {
    PaymentState getPaymentState();
}
