/*
 * Immutable key combining a SKU type and a string id, with value equality and matching hashing so
 * it can serve as a map or set key.
 */
package com.telralix.utilsone.inapppurchase.billing.datatypes;

import java.io.Serializable;

/**
 * Identifier of a SKU.
 */
public final class SkuId implements Serializable {
    public final SkuType type;
    public final String id;

    public SkuId(SkuType type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        // Exact class comparison; because the class is final, this behaves like an instanceof
        // check.
        if (!SkuId.class.equals(other.getClass())) {
            return false;
        }

        SkuId that = (SkuId)other;

        // Neither field is null-checked here or in hashCode, so both must be non-null.
        return this.type.equals(that.type) && this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.type.hashCode();
        result = 31 * result + this.id.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("SkuId(type=%s id=%s)", this.type, this.id);
    }
}
