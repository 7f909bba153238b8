/*
 * Holds a debug switch that is hard-wired to false, so debug-only branches never run.
 */
package com.velvatra.ezfiles;

public class DebugFlags {
    public static boolean isDebug() {
        return false;
    }
}
