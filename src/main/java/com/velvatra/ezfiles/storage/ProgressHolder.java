/*
 * Holds one arbitrary object set through setValue. The report method throws instead of reporting
 * anything.
 */
package com.velvatra.ezfiles.storage;

public class ProgressHolder {
    Object value;
    public void setValue(Object o) {
        value = o;
    }

    public void report(MountVolume volume, int op, int percent, boolean switchCurrent) {
        // not supported by this class
        throw null;
    }
}
