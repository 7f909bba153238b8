/*
 * Enum of license states, each with a fixed integer code, plus a lookup from a code back to its
 * state.
 */
package com.telralix.utilsone.inapppurchase.billing.datatypes;

import billing.error.VerificationException;

public enum LicenseState {
    CANCEL(-1),
    PAYMENT_PENDING(0),
    PAYMENT_COMPLETE(1),
    FREE(2);

    public final int code;
    LicenseState(int code) {
        this.code = code;
    }

    /**
     * Scans all values, so fromCode(1) gives PAYMENT_COMPLETE, while an unlisted code such as 5
     * throws VerificationException.
     */
    public static LicenseState fromCode(int c) throws VerificationException {
        for (LicenseState s : LicenseState.values()) {
            if (s.code == c) {
                return s;
            }
        }

        throw new VerificationException("Unrecognized LicenseState code: " + c);
    }
}
