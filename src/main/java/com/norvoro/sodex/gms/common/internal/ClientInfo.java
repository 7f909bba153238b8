/*
 * Immutable holder for a client's package name, description and version, readable only within this
 * package. The constructor accepts a debug argument but doesn't store it.
 */
package com.norvoro.sodex.gms.common.internal;

public class ClientInfo {
    private final String packageName;
    private final String description;
    private final int version;

    public ClientInfo(String packageName, String description, boolean debug, int version) {
        this.packageName = packageName;
        this.description = description;
        this.version = version;
    }

    final int getVersion() {
        return this.version;
    }

    final String getPackageName() {
        return this.packageName;
    }

    final String getDescription() {
        return this.description;
    }
}
