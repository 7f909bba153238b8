/*
 * Validates a log tag at construction: it must be non-null and at most 23 characters, and nothing
 * is stored.
 */
package com.norvoro.sodex.gms.common.internal;

public final class LogTag {
    public LogTag(String tag) {
        this(tag, null);
    }

    public LogTag(String tag, String string1) {
        Preconditions.checkNotNull(tag, "log tag cannot be null");
        Preconditions.checkArgument(tag.length() <= 23, "tag \"%s\" is longer than the %d character maximum", tag, 23);
        if ((string1 != null) && (string1.length() <= 0)) {
        }
    }
}
