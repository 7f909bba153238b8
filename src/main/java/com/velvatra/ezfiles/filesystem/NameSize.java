/*
 * Pairs a name with a long size in two public, mutable fields.
 */
package com.velvatra.ezfiles.filesystem;

public class NameSize {

    public String name;
    public long size;

    public NameSize(String name, long size) {
        this.name = name;
        this.size = size;
    }

}
