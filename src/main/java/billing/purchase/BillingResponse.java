/*
 * Maps the billing service's integer response codes to named constants, so callers can compare
 * results by name and BillingResultException can carry a readable code.
 */
package billing.purchase;

/**
 * Response codes of the billing service (0 is OK).
 */
public enum BillingResponse {
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8);

    public final int code;

    BillingResponse(int code) {
        this.code = code;
    }

    /**
     * Codes without a constant map to BILLING_RESPONSE_RESULT_ERROR.
     */
    public static BillingResponse fromCode(int code) {
        // Linear scan over the nine constants: fromCode(7) returns ITEM_ALREADY_OWNED, while -1 or
        // 12 match nothing and reach the fallback below.
        for (BillingResponse r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        return BILLING_RESPONSE_RESULT_ERROR;
    }
}
