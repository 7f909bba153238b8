package com.telralix.utilsone.inapppurchase.billing.datatypes;

import billing.service.LicenseParsingException;
import billing.service.LicenseService;
import core.monetize.app.api.billing.service.PurchaseVerificationException;

import java.io.Serializable;

/**
 * A store purchase as it is sent to the license server: the raw purchase JSON and the store's
 * signature of it. The server checks the signature; here the data is only read, unverified.
 */
public class InAppPurchaseDataSigned implements Serializable {
    public final String purchaseData;
    public final String signature;

    public InAppPurchaseDataSigned(String purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    /**
     * Parses purchaseData without checking the signature; unreadable data cannot be verified.
     */
    public InAppPurchaseData getUnverifiedPurchaseData(LicenseService parser) throws PurchaseVerificationException {
        try {
            InAppPurchaseData data = parser.getPurchaseData(purchaseData);
            if (data == null) {
                throw new PurchaseVerificationException("Empty purchase data");
            }
            return data;
        } catch (LicenseParsingException e) {
            throw new PurchaseVerificationException(e);
        }
    }

    @Override
    public String toString() {
        return String.format("InAppPurchaseDataSigned(data=%s)", purchaseData);
    }
}
