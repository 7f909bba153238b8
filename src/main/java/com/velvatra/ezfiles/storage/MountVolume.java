/*
 * Holds one storage volume's raw flags, mount state, root path and platform type. Static helpers
 * turn platform mount codes and status strings into the integer values kept here.
 */
package com.velvatra.ezfiles.storage;

import java.io.File;

public class MountVolume {
    int flags;
    int state;
    File path;
    /**
     * The platform VolumeInfo type (public, private, emulated...), read by VolumeCompatV23.
     */
    int type;

    /**
     * Maps 0 to 1, 2 to 2 and 3 to 3; 1 and any unlisted value fall to 10.
     */
    public static int mapMountMode(int flags) {
        switch (flags) {
            case 0:
                return 1;
            case 1:
            default:
                return 10;
            case 2:
                return 2;
            case 3:
                return 3;
        }
    }

    /**
     * unmounted, removed and ejecting all give 1. A null or unknown status gives 10, because each
     * literal is the receiver of equals.
     */
    public static int parseMountState(String status) {
        if ("mounted".equals(status)) {
            return 2;
        }
        if ("mounted_ro".equals(status)) {
            return 3;
        }
        if ("unmounted".equals(status)) {
            return 1;
        }
        if ("removed".equals(status) || "ejecting".equals(status)) {
            return 1;
        }
        return 10;
    }

    public int getVolumeType() {
        return this.type;
    }

    public int getFlags() {
        return this.flags;
    }

    public String getPathString() {
        if (this.path == null) {
            return null;
        }
        return this.path.getAbsolutePath();
    }

    public boolean isUnmountedState() {
        return this.state == 1;
    }

    /**
     * Each of these tests one bit, so flags 12 has both bit 4 and bit 8 set.
     */
    public boolean hasFlagFour() {
        return (this.flags & 4) != 0;
    }

    public boolean hasFlagEight() {
        return (this.flags & 8) != 0;
    }
}
