/*
 * Groups attribute resource ids from another package's generated R class into two fixed int
 * arrays. They sit in a nested holder inside a class that cannot be instantiated and has no
 * behavior.
 */
package com.velvatra.ezfiles;

public final class AttrIds {
    /** Constructor. */
    private AttrIds() { }

    public static final class StyleableAttrs {
        public static final int[] primaryAttrs = {com.explorer.filemanager.file.explorer.ex.R.attr.pieArcWidth, com.explorer.filemanager.file.explorer.ex.R.attr.pieColor};
        public static final int[] secondaryAttrs = {com.explorer.filemanager.file.explorer.ex.R.attr.refreshBarColor, com.explorer.filemanager.file.explorer.ex.R.attr.refreshBarHeight, com.explorer.filemanager.file.explorer.ex.R.attr.refreshBarStripeMargin};
    }
}
