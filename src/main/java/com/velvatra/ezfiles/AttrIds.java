package com.velvatra.ezfiles;

public final class AttrIds {
    /** Constructor. */
    private AttrIds() { }

    /**
     * These arrays are public and mutable, so callers must not change their elements.
     */
    public static final class StyleableAttrs {
        public static final int[] primaryAttrs = {2130968654, 2130968751};
        public static final int[] secondaryAttrs = {2130968651, 2130968652, 2130968823};
    }
}
