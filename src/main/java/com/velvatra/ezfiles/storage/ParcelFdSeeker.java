package com.velvatra.ezfiles.storage;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class that allows to seek in a file descriptor. Compat.
 */
public class ParcelFdSeeker {
    private static boolean seekToResolved = false;
    private static Method seekToMethod = null;

    /**
     * Seek offset on a file descriptor. Call "seekTo" on a file
     * descriptor.
     * @param fdp file descriptor to apply seek on.
     * @param off Offset to be applied.
     * @return result of the "seekTo" call.
     * @throws IOException in case of failure.
     */
    public static Long seekTo(ParcelFileDescriptor fdp, long off)
            throws IOException {
        // The reflective lookup runs once. If it fails, seekToMethod stays null and every call
        // throws IOException without retrying.
        if (!seekToResolved) {
            try {
                seekToMethod = ParcelFileDescriptor.class.getMethod("seekTo", new Class<?>[] { long.class });
                seekToMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            seekToResolved = true;
        }
        if (seekToMethod == null) {
            throw new IOException("Cannot invoke seekTo via reflection");
        }
        try {
            return (Long) seekToMethod.invoke(fdp, off);
        } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
            Log.i("CompatV15", "Failed to invoke seekTo via reflection", e);
            // After an invocation failure the method is dropped and looked up again
            // on the next call.
            seekToMethod = null;
            seekToResolved = false;
            throw new IOException(e);
        }
    }
}
