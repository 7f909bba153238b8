/*
 * Reaches hidden storage APIs through reflection to read volume paths, states, ids, uuids,
 * descriptions and disk flags, and to find the internal volume record behind a public volume. Most
 * accessors resolve their Method once and cache it in a static field with a done flag. From then
 * on they answer null or false if that lookup or a later invocation failed. readVolumeInfo turns a
 * hidden VolumeInfo into a MountVolume. It is shared by getVolumeInfo, listVolumeInfos and the
 * state listener that reports changes to a ProgressHolder.
 */
package com.velvatra.ezfiles.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;

import com.velvatra.ezfiles.util.AssertUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
public class VolumeCompatV23 {
    /**
     * Each done flag is set whether or not the lookup succeeded, so a missing method is searched
     * for once per process; a null Method afterwards makes every call return the default.
     */
    private static boolean volumeListLookupDone = false;
    private static Method getVolumeListMethod = null;

    private static boolean pathLookupDone = false;
    private static Method getPathMethod = null;
    private static boolean stateLookupDone = false;
    private static Method getStateMethod = null;
    private static boolean storageVolumeLookupDone = false;
    private static Method getStorageVolumeMethod = null;

    private static boolean idLookupDone = false;
    private static Method getIdMethod = null;

    private static boolean volumeInfoLookupDone = false;
    private static Method volumeInfoPathMethod = null;
    private static Method fsUuidMethod = null;
    private static Field typeField = null;
    private static Field diskField = null;
    private static Field flagsField = null;

    private static Method isPrimaryMethod = null;
    private static boolean primaryLookupDone = false;

    private static boolean desListLookupDone = false;
    private static Method getDescriptionMethod = null;

    private static boolean uuidLookupDone = false;
    private static Method getUuidMethod = null;

    private static boolean removableLookupDone = false;
    private static Method isRemovableMethod = null;

    /**
     * Returns StorageManager's volumes as a raw array, or null if getVolumeList is absent or the
     * call fails; it asserts that it runs on API 23 exactly.
     */
    static Object[] getVolumeList(StorageManager storageManager) {
        AssertUtils.requireTrue(Build.VERSION.SDK_INT == Build.VERSION_CODES.M);
        if (!volumeListLookupDone) {
            try {
                Class<?> storageValClass = StorageManager.class;
                getVolumeListMethod = storageValClass.getMethod("getVolumeList");
                getVolumeListMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i("CompatV23", "Failed to retrieve getVolumeList method", e);
            }
            volumeListLookupDone = true;
        }

        if (getVolumeListMethod != null) {
            try {
                return (Object[]) getVolumeListMethod.invoke(storageManager);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke getVolumeList via reflection", e);
                // Clearing the cached method while the done flag stays set means every later call
                // returns null without retrying.
                getVolumeListMethod = null;
                return null;
            }
        }
        return null;
    }

    /**
     * Invokes getPath on a StorageVolume object; null when the method is unavailable or the call
     * fails.
     */
    public static String getVolumePath(Object storageVolume) {
        String volPath = null;
        if (!pathLookupDone) {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                getPathMethod = volumeClass.getMethod("getPath");
                getPathMethod.setAccessible(true);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                Log.i("CompatV23", "Failed to retrieve getPath method", e);
            }
            pathLookupDone = true;
        }

        if (getPathMethod != null) {
            try {
                volPath = (String) getPathMethod.invoke(storageVolume);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke getPath via reflection", e);
                getPathMethod = null;
                return null;
            }
        }
        return volPath;
    }

    /**
     * Same caching scheme for getState. An argument that isn't a StorageVolume makes invoke throw
     * IllegalArgumentException, which is caught, returns null and disables this accessor for later
     * calls.
     */
    public static String getVolumeState(Object mountVolume) {
        String mountState = null;
        if (!stateLookupDone) {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                getStateMethod = volumeClass.getMethod("getState");
                getStateMethod.setAccessible(true);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                Log.i("CompatV23", "Failed to retrieve getState method", e);
            }
            stateLookupDone = true;
        }

        if (getStateMethod != null) {
            try {
                mountState = (String) getStateMethod.invoke(mountVolume);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke getState via reflection", e);
                getStateMethod = null;
                return null;
            }
        }
        return mountState;
    }

    /**
     * Finds the volume containing a file through getStorageVolume(File); null when none contains
     * it or reflection fails.
     */
    public static Object getStorageVolume(StorageManager storageManager, File path) {
        Object storageVolume = null;
        if (!storageVolumeLookupDone) {
            try {
                Class<?> volumeClass = StorageManager.class;
                getStorageVolumeMethod = volumeClass.getMethod("getStorageVolume", File.class);
                getStorageVolumeMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i("CompatV23", "Failed to retrieve getStorageVolume method", e);
            }
            storageVolumeLookupDone = true;
        }

        if (getStorageVolumeMethod != null) {
            try {
                storageVolume = getStorageVolumeMethod.invoke(storageManager, path);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke getStorageVolume via reflection", e);
                getStorageVolumeMethod = null;
                return null;
            }
        }
        return storageVolume;
    }

    /**
     * Maps a public volume wrapper to its hidden VolumeInfo by uuid and reads it; null when the
     * wrapper has no uuid, no match is found, or reading fails.
     */
    public static MountVolume getVolumeInfo(StorageManager manager, StorageVolumeBase volumeBase) {
        SdkVersions.ignoreSdkPair(30, 29);
        Object v = null;
        v = findVolume(manager, volumeBase);
        if (v == null) {
            return null;
        }
        return (readVolumeInfo(v));
    }

    /**
     * Resolves the hidden fields and methods once; every later reader shares them.
     */
    private static MountVolume readVolumeInfo(Object volumeInfo) {
        // Hidden VolumeInfo / DiskInfo members are looked up once via reflection
        if (!volumeInfoLookupDone) {
            try {
                Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");

                diskField = volumeInfoClass.getDeclaredField("disk");
                diskField.setAccessible(true);

                typeField = volumeInfoClass.getDeclaredField("type");
                typeField.setAccessible(true);

                Class<?> diskInfoClass = Class.forName("android.os.storage.DiskInfo");
                flagsField = diskInfoClass.getDeclaredField("flags");
                flagsField.setAccessible(true);

                volumeInfoPathMethod = volumeInfoClass.getDeclaredMethod("getPath");
                fsUuidMethod = volumeInfoClass.getDeclaredMethod("getFsUuid");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("CompatV23", "Failed to retrieve getVolumeId method", e);
            }
            volumeInfoLookupDone = true;
        }

        // typeField needs no check: it is assigned before flagsField in the lookup, so a non-null
        // flagsField means typeField was found too.
        if (flagsField == null || diskField == null || volumeInfoPathMethod == null
                || fsUuidMethod == null) {
            return null;
        }
        MountVolume v = new MountVolume();

        try {
            // A failure while reading one volume returns null but keeps the cached members for the
            // next volume.
            v.type = typeField.getInt(volumeInfo);

            final String volUuid = (String) fsUuidMethod.invoke(volumeInfo);
            v.path = (File) (volumeInfoPathMethod.invoke(volumeInfo));

            final Object disk = diskField.get(volumeInfo);
            // A volume with no backing disk gets flags 0, which listVolumeInfos treats as a volume
            // to skip.
            if (disk == null) {
                v.flags = 0;
            } else {
                v.flags = flagsField.getInt(disk);
            }
            return v;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists hidden volumes through getVolumes and keeps only those that read successfully with
     * non-zero disk flags. It returns an empty list when getVolumes yields null and null when
     * reflection fails. Unlike the cached accessors, it looks the method up again on each call.
     */
    public static List<MountVolume> listVolumeInfos(StorageManager manager) {
        try {
            Method m = manager.getClass().getDeclaredMethod("getVolumes");
            List<?> tmp = (List<?>) m.invoke(manager);
            List<MountVolume> volumeInfoLists = new ArrayList<>();
            if (tmp != null) {
                for (Object o : tmp) {
                    MountVolume v = readVolumeInfo(o);
                    if (v != null && v.flags != 0) {
                        volumeInfoLists.add(v);
                    }
                }
            }
            return volumeInfoLists;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 when the volume info cannot be found or read.
     */
    public static int getVolumeType(StorageManager storageManager, StorageVolumeBase volumeBase) {
        MountVolume v = getVolumeInfo(storageManager, volumeBase);
        return v != null ? v.getVolumeType() : 0;
    }

    private static Object findVolume(StorageManager manager, StorageVolumeBase volumeBase) {
        try {
            // The volume's uuid is what gets passed to findVolumeByUuid. A null uuid skips the
            // lookup, and any reflection failure also ends in null.
            String id = volumeBase.getUuid();
            if (id == null) return null;
            // Looked up on each call; nothing is cached for this method.
            Method m = manager.getClass().getDeclaredMethod("findVolumeByUuid", String.class);
            return m.invoke(manager, id);
        } catch (Exception ignore) {

        }
        return null;
    }

    /**
     * Reads the volume id, cached and disabled on failure like the other StorageVolume accessors.
     */
    public static String getVolumeId(Object mountVolume) {
        String volumeId = null;
        if (!idLookupDone) {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                getIdMethod = volumeClass.getMethod("getId");
                getIdMethod.setAccessible(true);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                Log.i("CompatV23", "Failed to retrieve getVolumeId method", e);
            }
            idLookupDone = true;
        }

        if (getIdMethod != null) {
            try {
                volumeId = (String) getIdMethod.invoke(mountVolume);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke getVolumeId via reflection", e);
                getIdMethod = null;
                return null;
            }
        }
        return volumeId;
    }

    /**
     * The reflective result is unboxed to boolean, and false covers both a non-removable volume
     * and an unusable method.
     */
    public static boolean isRemovableVolume(Object mountVolume) {
        boolean isRemovable = false;
        if (!removableLookupDone) {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                isRemovableMethod = volumeClass.getMethod("isRemovable");
                isRemovableMethod.setAccessible(true);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                Log.i("CompatV23", "Failed to retrieve isRemovable method", e);
            }
            removableLookupDone = true;
        }

        if (isRemovableMethod != null) {
            try {
                isRemovable = (boolean) isRemovableMethod.invoke(mountVolume);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke isRemovable via reflection", e);
                isRemovableMethod = null;
                return false;
            }
        }
        return isRemovable;
    }

    /**
     * Same scheme for isPrimary; false also when the method cannot be used.
     */
    public static boolean isPrimaryVolume(Object mountVolume) {
        boolean isPrimary = false;
        if (!primaryLookupDone) {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                isPrimaryMethod = volumeClass.getMethod("isPrimary");
                isPrimaryMethod.setAccessible(true);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                Log.i("CompatV23", "Failed to retrieve isPrimary method", e);
            }
            primaryLookupDone = true;
        }

        if (isPrimaryMethod != null) {
            try {
                isPrimary = (boolean) isPrimaryMethod.invoke(mountVolume);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke isPrimary via reflection", e);
                isPrimaryMethod = null;
                return false;
            }
        }
        return isPrimary;
    }

    /**
     * The lookup matches getDescription's Context parameter, and the caller's context is passed on
     * each invocation.
     */
    public static String getVolumeDescription(Object mountVolume, Context context) {
        String des = null;
        if (!desListLookupDone) {
            try {
                final Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                getDescriptionMethod = volumeClass.getMethod("getDescription", Context.class);
                getDescriptionMethod.setAccessible(true);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                Log.i("CompatV23", "Failed to retrieve getDescription method", e);
            }
            desListLookupDone = true;
        }

        if (getDescriptionMethod != null) {
            try {
                des = (String) getDescriptionMethod.invoke(mountVolume, context);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke getDescription via reflection", e);
                getDescriptionMethod = null;
                return null;
            }
        }
        return des;
    }

    /**
     * Returns null both when the volume has no uuid and when reflection fails, so callers can't
     * tell the two apart.
     */
    public static String getVolumeUuid(Object mountVolume) {
        String uuid = null;
        if (!uuidLookupDone) {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                getUuidMethod = volumeClass.getMethod("getUuid");
                getUuidMethod.setAccessible(true);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                Log.i("CompatV23", "Failed to retrieve getUuid method", e);
            }
            uuidLookupDone = true;
        }

        if (getUuidMethod != null) {
            try {
                uuid = (String) getUuidMethod.invoke(mountVolume);
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                Log.i("CompatV23", "Failed to invoke getUuid via reflection", e);
                getUuidMethod = null;
                return null;
            }
        }
        return uuid;
    }

    /**
     * Registers a hidden StorageEventListener that reads each changed VolumeInfo and reports the
     * mapped old and new mount states and the removable flag to the holder. The holder gets the
     * listener before registration. Catching Error as well as Exception covers linkage failures
     * when the hidden listener class is absent at run time, so the method returns false instead of
     * crashing.
     */
    public static boolean registerStorageListener(StorageManager manager, final ProgressHolder holder) {
        try {
            StorageEventListener storageEventListener = new StorageEventListener() {
                @Override
                public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
                    // info is null when the hidden members couldn't be resolved or read, and
                    // removable is then false.
                    MountVolume info = readVolumeInfo(vol);
                    boolean removable = info != null ? info.hasFlagEight() : false;
                    holder.report(info, MountVolume.mapMountMode(oldState), MountVolume.mapMountMode(newState), removable);
                }
            };
            holder.setValue(storageEventListener);
            final Class<?> storageClass = manager.getClass();
            Method method = storageClass.getDeclaredMethod("registerListener", StorageEventListener.class);
            // registerListener is looked up among the members declared by the manager's runtime
            // class; if it isn't declared there, getDeclaredMethod throws and the method returns
            // false.
            method.invoke(manager, storageEventListener);
            return true;
        } catch (Error | Exception e) {
            AssertUtils.debugLog(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

}
