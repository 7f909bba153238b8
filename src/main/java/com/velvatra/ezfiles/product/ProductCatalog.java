/*
 * Extends the billing catalog with accessors for the yearly and one-time premium basic SKUs, each
 * in a discounted and a regular form.
 */
package com.velvatra.ezfiles.product;

import billing.service.Catalog;

import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;

public interface ProductCatalog extends Catalog {

    public SkuId getPremiumBasicYearlyDiscount();

    public SkuId getPremiumBasicYearly();

    public SkuId getPremiumBasicOnetimeDiscount();

    public SkuId getPremiumBasicOnetime();
}
