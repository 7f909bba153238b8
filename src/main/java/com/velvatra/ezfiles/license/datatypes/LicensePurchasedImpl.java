/*
 * Holds the fields of a license granted for a store purchase and exposes them through
 * ExtendedLicense, which adds a payment state to the common license fields; the class is
 * Serializable.
 */
package com.velvatra.ezfiles.license.datatypes;

import billing.service.ExtendedLicense;

import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseState;
import com.telralix.utilsone.inapppurchase.billing.datatypes.PaymentState;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuType;

import java.io.Serializable;
import java.util.Date;

/**
 * A license the server issued in exchange for a store purchase.
 */
public class LicensePurchasedImpl implements ExtendedLicense, Serializable {
    /**
     * No setters are shown; these package-private fields are read only through the getters below.
     */
    String licenseeId;
    SkuId productId;
    String productCategory;
    LicenseState licenseState;
    PaymentState paymentState;
    Date expiryTime;

    @Override
    public String getLicenseeId() {
        return licenseeId;
    }

    @Override
    public SkuId getProductId() {
        return productId;
    }

    @Override
    public SkuType getProductType() {
        // The type comes from the SKU, and a license without a product id yields null instead of
        // failing.
        return productId == null ? null : productId.type;
    }

    @Override
    public String getProductCategory() {
        return productCategory;
    }

    @Override
    public LicenseState getLicenseState() {
        return licenseState;
    }

    @Override
    public PaymentState getPaymentState() {
        return paymentState;
    }

    @Override
    public Date getExpiryTime() {
        return expiryTime;
    }

    @Override
    public String toString() {
        // Prints product, license state, payment state and expiry; the licensee id is left out.
        return String.format("LicensePurchased(id=%s state=%s payment=%s expiry=%s)", productId, licenseState, paymentState, expiryTime);
    }
}
