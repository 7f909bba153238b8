package com.norvoro.sodex.gms.common.internal;

public final class Preconditions {
    /**
     * A null reference raises IllegalArgumentException, not NullPointerException.
     */
    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new IllegalArgumentException("null reference");
        }
    }
}
