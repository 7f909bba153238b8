package com.velvatra.ezfiles.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.velvatra.ezfiles.FileManagerLog;

import java.util.logging.Logger;

/**
 * Acquires partial wake locks under an id and releases them by that id,
 * in order to keep the device awake.
 */
@SuppressWarnings("UseSparseArrays")
public class WakeLockManager {

    private static final Logger LOGGER = FileManagerLog.getLogger("filemanager.wakelockmanager");

    /**
     * Ids start at 1 and 0 is never issued, so callers can keep 0 as "no lock".
     */
    private static int nextLockId = 1;
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    /**
     * Acquire a wake lock for the provided duration
     *
     * @param context to use
     * @param duration time to acquire a wake in millis, negative to hold it until released
     * @param tag information for the lock
     * @return an id of the wake lock to release it later.
     */
    public static int acquire(Context context, long duration, String tag){
        // The same monitor guards nextLockId and the map, so ids stay unique across threads.
        synchronized (wakeLocks) {
            final int id = nextLockId();
            // On SecurityException nothing is stored, but the id is still returned. A later
            // release only logs it.
            acquireLock(context, id, duration, tag);
            return id;
        }
    }

    private static void acquireLock(Context context, int id, long duration, String tag) {
        try{
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"wake:"+tag);
            // Without reference counting, one release ends the lock, and a release after the
            // timeout expired does not throw.
            wakeLock.setReferenceCounted(false);
            if (duration >= 0) {
                wakeLock.acquire(duration);
            } else {
                wakeLock.acquire();
            }
            wakeLocks.put(id, wakeLock);
        }catch (SecurityException ex){
            //ignore, missing permission
        }
    }

    private static int nextLockId(){
        int id = nextLockId++;
        // Incrementing past Integer.MAX_VALUE wraps to a negative number, so the counter restarts
        // at 1.
        if(nextLockId<=0){//wrap around after overflow
            nextLockId = 1;
        }
        return id;
    }

    /**
     * Released a wake lock for the given id.
     *
     * @param lockId to release, 0 will be ignored
     * @return false for id 0, true otherwise.
     */
    public static boolean release(int lockId) {
        if (lockId == 0) {
            //ignore, this is no error
            return false;
        }
        // An unknown id is logged but still returns true.
        synchronized (wakeLocks) {
            final PowerManager.WakeLock wakeLock = wakeLocks.get(lockId);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks.remove(lockId);
                return true;
            }else{
                LOGGER.severe("No active wake lock id #"+lockId);
            }
        }
        return true;
    }
}
