/*
 * Maps each license-service parse call onto one abstract fromJson step and chooses only the target
 * class. A subclass such as GsonLicenseParser decides how the JSON is decoded and checked.
 */
package com.velvatra.ezfiles.license.components;

import billing.service.ExtendedLicense;
import billing.service.License;
import billing.service.LicenseParsingException;
import billing.service.LicenseService;

import com.velvatra.ezfiles.license.datatypes.LicenseByCoupon;
import com.velvatra.ezfiles.license.datatypes.LicensePurchasedImpl;
import com.telralix.utilsone.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseAPIError;

public abstract class LicenseJsonParser implements LicenseService {

    @Override
    public License getLicense(String jsonData) throws LicenseParsingException {
        // Asks for the License interface, so which subtype comes back depends on how the
        // subclass's decoder resolves it.
        return fromJson(jsonData, License.class);
    }

    @Override
    public InAppPurchaseData getPurchaseData(String jsonData) throws LicenseParsingException {
        return fromJson(jsonData, InAppPurchaseData.class);
    }

    @Override
    public ExtendedLicense getExtendedLicense(String jsonData) throws LicenseParsingException {
        // Decodes into the concrete LicensePurchasedImpl rather than the ExtendedLicense
        // interface.
        return fromJson(jsonData, LicensePurchasedImpl.class);
    }

    public LicenseAPIError parseApiError(String json) throws LicenseParsingException {
        return fromJson(json, LicenseAPIError.class);
    }

    /**
     * Package-private, so it can only be called from this package.
     */
    LicenseByCoupon parseCoupon(String json) throws LicenseParsingException {
        return fromJson(json, LicenseByCoupon.class);
    }

    protected abstract <T> T fromJson(String json, Class<T> clazz) throws LicenseParsingException;
}
