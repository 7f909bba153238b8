package com.velvatra.ezfiles.license.datatypes;

import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuType;
import com.velvatra.ezfiles.product.ProductCatalog;

import java.util.HashMap;
import java.util.Map;

/**
 * The catalog the license server lists: the premium basic SKUs, yearly and one-time, each with a
 * discounted variant (a missing one is null). SKUs read from a catalog are remembered with their
 * type, so a purchase of one of them can later be sent with its product type.
 */
public class ProductCatalogImpl implements ProductCatalog {
    public static final String CATEGORY_PREMIUM_BASIC = "premium_basic";

    private static final Map<String, SkuType> KNOWN_TYPES = new HashMap<String, SkuType>();

    SkuId premiumBasicYearly;
    SkuId premiumBasicYearlyDiscount;
    SkuId premiumBasicOnetime;
    SkuId premiumBasicOnetimeDiscount;

    /**
     * The type of a product as the license server names it ("subs" or "inapp").
     */
    public static final class ProductType {
        public final String id;
        public final SkuType type;

        ProductType(SkuType type) {
            this.type = type;
            this.id = type.value;
        }
    }

    private static SkuId remember(SkuId sku) {
        if (sku != null && sku.id != null && sku.type != null) {
            synchronized (KNOWN_TYPES) {
                KNOWN_TYPES.put(sku.id, sku.type);
            }
        }
        return sku;
    }

    /**
     * Throws IllegalStateException for a product no catalog has listed in this process.
     */
    public static ProductType getProductTypeStatic(String productId) {
        SkuType type;
        synchronized (KNOWN_TYPES) {
            type = KNOWN_TYPES.get(productId);
        }
        if (type == null) {
            throw new IllegalStateException("Unknown product: " + productId);
        }
        return new ProductType(type);
    }

    @Override
    public SkuId getPremiumBasicYearlyDiscount() {
        return remember(premiumBasicYearlyDiscount);
    }

    @Override
    public SkuId getPremiumBasicYearly() {
        return remember(premiumBasicYearly);
    }

    @Override
    public SkuId getPremiumBasicOnetimeDiscount() {
        return remember(premiumBasicOnetimeDiscount);
    }

    @Override
    public SkuId getPremiumBasicOnetime() {
        return remember(premiumBasicOnetime);
    }
}
