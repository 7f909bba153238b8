package com.telralix.utilsone.inapppurchase.billing.datatypes;

public enum SkuType {
    /**
     * value is the billing type string, "inapp" or "subs".
     */
    MANAGED("inapp"), SUBSCRIPTION("subs");

    /**
     * String value of the SKU type.
     */
    public final String value;

    SkuType(String value) {
        this.value = value;
    }
}
