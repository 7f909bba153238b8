/*
 * Turns a signed license token from the server into a LicenseToken that holds both the original
 * string and the parsed license. The signature check comes from LicenseParser's verifiedPayload,
 * and the verified payload then goes to GsonLicenseParser, either as a coupon license or as a
 * store purchase license.
 */
package com.velvatra.ezfiles.license.components;

import billing.purchase.LicenseParser;
import billing.service.ExtendedLicense;
import billing.service.LicenseParsingException;
import billing.service.TokenVerificationException;

import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseToken;
import com.telralix.utilsone.inapppurchase.security.verification.LicenseVerifier;
import com.velvatra.ezfiles.license.datatypes.LicenseByCoupon;

/**
 * LicenseParser for the two kinds of signed token the license server returns: the coupon license
 * and the license for a store purchase.
 */
class SignedTokenParser extends LicenseParser {
    /**
     * Kept here as well as passed to super so the coupon and extended-license methods of
     * GsonLicenseParser can be called directly.
     */
    private final GsonLicenseParser parser;

    SignedTokenParser(LicenseVerifier verifier, GsonLicenseParser parser) {
        super(verifier, parser);
        this.parser = parser;
    }

    LicenseToken<LicenseByCoupon> parseCouponToken(String signedToken)
            throws TokenVerificationException, LicenseParsingException {
        LicenseByCoupon license = parser.parseCoupon(verifiedPayload(signedToken));
        // A payload that parses to nothing is rejected, so a returned token never carries a null
        // license.
        if (license == null) {
            throw new LicenseParsingException("Empty coupon license");
        }
        return new LicenseToken<LicenseByCoupon>(signedToken, license);
    }

    LicenseToken<ExtendedLicense> parseLicenseToken(String signedToken)
            throws TokenVerificationException, LicenseParsingException {
        ExtendedLicense license = parser.getExtendedLicense(verifiedPayload(signedToken));
        // Same rule as for coupons: a null license becomes LicenseParsingException.
        if (license == null) {
            throw new LicenseParsingException("Empty license");
        }
        return new LicenseToken<ExtendedLicense>(signedToken, license);
    }
}
