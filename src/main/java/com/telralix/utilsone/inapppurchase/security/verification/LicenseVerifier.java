package com.telralix.utilsone.inapppurchase.security.verification;

import billing.service.TokenVerificationException;

/**
 * Checks the signature of a signed token and gives back its payload.
 */
public interface LicenseVerifier {
    /**
     * Returns the payload of signedToken; throws when the signature does not verify.
     */
    String verify(String signedToken) throws TokenVerificationException;
}
