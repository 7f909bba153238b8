package com.telralix.utilsone.inapppurchase.billing.datatypes;

import java.io.Serializable;

/**
 * The purchase data the store returns for one purchase (its JSON field names).
 */
public class InAppPurchaseData implements Serializable {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public boolean autoRenewing;

    @Override
    public String toString() {
        return String.format("InAppPurchaseData(orderId=%s productId=%s state=%d)", orderId, productId, purchaseState);
    }
}
