/*
 * Holds the fields of a coupon license, exposes them through the License interface, adds the
 * coupon code, and is Serializable.
 */
package com.velvatra.ezfiles.license.datatypes;

import billing.service.License;

import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseState;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuType;

import java.io.Serializable;
import java.util.Date;

/**
 * A license the server issued in exchange for a coupon code.
 */
public class LicenseByCoupon implements License, Serializable {
    /**
     * No setters are shown; these package-private fields are read only through the getters below.
     */
    String licenseeId;
    SkuId productId;
    String productCategory;
    LicenseState licenseState;
    Date expiryTime;
    String couponCode;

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
    public Date getExpiryTime() {
        return expiryTime;
    }

    public String getCouponCode() {
        return couponCode;
    }

    @Override
    public String toString() {
        // Only product, state and expiry are printed; the licensee id and the coupon code are left
        // out.
        return String.format("LicenseByCoupon(id=%s state=%s expiry=%s)", productId, licenseState, expiryTime);
    }
}
