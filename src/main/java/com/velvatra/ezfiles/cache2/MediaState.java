/*
 * Lists three media states with no extra data or behaviour.
 */
package com.velvatra.ezfiles.cache2;

public enum MediaState {
    NO_DEVICE,
    AVAILABLE,
    NOT_AVAILABLE
}
