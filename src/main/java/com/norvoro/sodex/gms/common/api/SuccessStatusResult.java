package com.norvoro.sodex.gms.common.api;

/**
 * The ApiException StatusResultFactory gives for a status that carries a resolution; the status
 * stays reachable so a caller can resolve it.
 */
public class SuccessStatusResult extends ApiException {
    private final Status status;

    public SuccessStatusResult(final Status status) {
        super(status);
        this.status = status;
    }

    public Status getStatus() {
        return this.status;
    }
}
