package com.telralix.utilsone.inapppurchase.billing.datatypes;

/**
 * The error body of the license server: its error code (e.g. 40001) and a message.
 */
public class LicenseAPIError {
    public int code;
    public String message;

    @Override
    public String toString() {
        return String.format("LicenseAPIError(code=%d message=%s)", code, message);
    }
}
