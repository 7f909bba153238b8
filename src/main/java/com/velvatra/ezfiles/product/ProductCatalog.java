package com.velvatra.ezfiles.product;

import billing.market.app.sdk.core.service.ProductSource;

import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;

/**
 * Adds the premium basic SKUs, yearly and one-time, each with a discounted variant.
 */
public interface ProductCatalog extends ProductSource {

    public SkuId getPremiumBasicYearlyDiscount();

    public SkuId getPremiumBasicYearly();

    public SkuId getPremiumBasicOnetimeDiscount();

    public SkuId getPremiumBasicOnetime();
}
