/*
 * Enum of payment states with integer codes and a lookup from a code to its state.
 */
package com.telralix.utilsone.inapppurchase.billing.datatypes;

import androidx.annotation.Keep;

import billing.error.VerificationException;

@Keep
public enum PaymentState {
    PAYMENT_PENDING(0), PAYMENT_RECEIVED(1), FREE_TRIAL(2);

    public final int code;

    PaymentState(int code) {
        this.code = code;
    }

    /**
     * Codes differ from LicenseState: here 2 maps to FREE_TRIAL, and -1, valid there, throws
     * VerificationException.
     */
    public static PaymentState fromCode(int c) throws VerificationException {
        for (PaymentState s : PaymentState.values()) {
            if (s.code == c) {
                return s;
            }
        }
        throw new VerificationException("PaymentState: unknown code " + c);
    }
}
