/*
 * Pairs a raw license token string with its parsed license, and offers a static parse entry point
 * that delegates to LicenseParser.
 */
package com.telralix.utilsone.inapppurchase.billing.datatypes;

import billing.purchase.LicenseParser;
import billing.service.License;
import billing.service.LicenseParsingException;
import billing.service.LicenseService;
import billing.service.TokenVerificationException;
import com.telralix.utilsone.inapppurchase.security.verification.LicenseVerifier;

import java.io.Serializable;

/**
 * Wrapper for license and its raw token.
 */
public class LicenseToken<T extends License> implements Serializable {
    private final String raw;
    private final T license;

    public LicenseToken(String raw, T license) {
        this.raw = raw;
        this.license = license;
    }

    /**
     * Builds a fresh LicenseParser from the verifier and service on every call and returns its
     * result; the declared exceptions are not caught here.
     */
    public static LicenseToken<?> parse(LicenseVerifier verifier, LicenseService licenseService, String license)
            throws TokenVerificationException, LicenseParsingException {
        LicenseParser p = new LicenseParser(verifier, licenseService);
        return p.parseLicense(license);
    }

    public String getRaw() {
        return raw;
    }

    public T getLicense() {
        return license;
    }

    @Override
    public String toString() {
        // The raw token is written out in full, so logging this object logs the token text.
        return String.format("LicenseToken(raw=%s lic=%s)", raw, license);
    }
}
