/*
 * Contract for turning license server JSON into a License, a purchase record, or a license with
 * payment state.
 */
package billing.service;

import com.telralix.utilsone.inapppurchase.billing.datatypes.InAppPurchaseData;

/**
 * Parses the JSON documents of the license service.
 */
public interface LicenseService {
    License getLicense(String jsonData) throws LicenseParsingException;

    InAppPurchaseData getPurchaseData(String jsonData) throws LicenseParsingException;

    ExtendedLicense getExtendedLicense(String jsonData) throws LicenseParsingException;
}
