/*
 * Persists choices about which app component handles a file, split across four private preference
 * files. These hold per-item default actions, per-component usage counts, the last component
 * picked for a scheme/MIME/extension triple, and a general compatibility flag. Default actions are
 * kept as string sets of ActionRecord.flatten() output and decoded with ActionRecord.parse, with
 * entries that fail to parse silently skipped. Writers copy the stored set into a new ArraySet,
 * change the copy and write it back, so the set returned by getStringSet is not modified in place.
 */
package com.velvatra.ezfiles.user;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvatra.ezfiles.cache2.ActionRecord;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResolverPrefs {
    private static final String DEFAULT_PREFS = "ResolverDefaultPrefs";
    private static final String FREQUENCY_PREFS = "ResolverFrequencyPrefs";
    private static final String GENERAL_PREFS = "ResolverGeneralPrefs";
    private static final String LAST_SELECTED_PREFS = "ResolverLastSelectedPrefs";
    private static final String UPREF_USE_COMPATIBILITY_MODE = "use_compatibility_mode";

    /**
     * Joins the three parts with colons; for example ("content", "image/png", "png") gives
     * "content:image/png:png". A null part becomes the text "null".
     */
    private static String buildKey(String scheme, String mimeType, String ext) {
        return scheme+":"+mimeType+":"+ext;
    }

    private static SharedPreferences getDefaultPrefs(Context context) {
        return context.getSharedPreferences(DEFAULT_PREFS, Context.MODE_PRIVATE);
    }

    public static void clearDefaults(Context context, String itemKey) {
        getDefaultPrefs(context).edit().remove(itemKey).apply();
    }

    public static List<ActionRecord> getDefaultsFor(Context context, String itemKey) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Set<String> flattened = prefs.getStringSet(itemKey, null);
        // Returns null rather than an empty list when nothing was ever stored under the key, so
        // callers can tell "unset" apart from "every entry failed to parse".
        if (flattened == null) return null;
        List<ActionRecord> records = new ArrayList<ActionRecord>();
        for (String line : flattened) {
            try {
                ActionRecord record = ActionRecord.parse(line);
                records.add(record);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        return records;
    }

    public static Map<String,List<ActionRecord>> getAllDefaults(Context context) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Map<String,List<ActionRecord>> allDefaults = new HashMap<String,List<ActionRecord>>();
        Map<String,?> flattenedRecords = prefs.getAll();
        if (flattenedRecords == null) return allDefaults;
        for (String key : flattenedRecords.keySet()) {
            Set<String> flattenedValue = prefs.getStringSet(key, null);
            if (flattenedValue == null) continue;
            List<ActionRecord> records = new ArrayList<ActionRecord>();
            for (String line : flattenedValue) {
                try {
                    ActionRecord record = ActionRecord.parse(line);
                    records.add(record);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
            // A key whose entries all fail to parse still appears in the map, mapped to an empty
            // list.
            allDefaults.put(key, records);
        }
        return allDefaults;
    }

    @SuppressWarnings("ConstantConditions")
    public static void addDefault(Context context, String itemKey, ActionRecord record, boolean replace) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Set<String> flattened = prefs.getStringSet(itemKey, null);
        Set<String> newFlattened;
        // With replace set, or with nothing stored yet, the new set starts empty, so the record
        // added below becomes the only default for the key.
        if (flattened == null || replace) newFlattened = new androidx.collection.ArraySet<String>();
        else newFlattened = new androidx.collection.ArraySet<String>(flattened);

        // Drops any existing record whose label equals the new one, with null matching null, so
        // each label keeps at most one entry. Lines that fail to parse are kept unchanged.
        for (Iterator<String> it = newFlattened.iterator(); it.hasNext(); ) {
            String line = it.next();
            try {
                ActionRecord oldRecord = ActionRecord.parse(line);
                if (AndroidUtils.equalsNullable(oldRecord.label, record.label)) it.remove();
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        newFlattened.add(record.flatten());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(itemKey, newFlattened);
        editor.apply();
    }

    public static void removeDefault(Context context, String itemKey, ComponentName componentName) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Set<String> flattened = prefs.getStringSet(itemKey, null);
        Set<String> newFlattened;
        if (flattened == null) newFlattened = new androidx.collection.ArraySet<String>();
        else newFlattened = new androidx.collection.ArraySet<String>(flattened);

        // Removes every parsable record whose component equals componentName. A null componentName
        // matches only records with a null component.
        for (Iterator<String> it = newFlattened.iterator(); it.hasNext(); ) {
            String line = it.next();
            try {
                ActionRecord record = ActionRecord.parse(line);
                if (AndroidUtils.equalsNullable(record.component, componentName)) it.remove();
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }

        // An emptied set deletes the key instead of storing an empty set, so getDefaultsFor
        // returns null for it afterwards.
        if (newFlattened.size() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(itemKey, newFlattened);
            editor.apply();
        } else {
            prefs.edit().remove(itemKey).apply();
        }
    }

    public static void addFrequency(Context context, ComponentName componentName, int increment) {
        SharedPreferences prefs = context.getSharedPreferences(FREQUENCY_PREFS, Context.MODE_PRIVATE);
        // Counts are keyed by the flattened component name and start at 0. For example, a stored 3
        // plus an increment of 2 is saved as 5.
        int oldFrequency = prefs.getInt(componentName.flattenToString(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(componentName.flattenToString(), oldFrequency+increment);
        editor.apply();
    }

    public static Map<String,?> getAllFrequencies(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FREQUENCY_PREFS, Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    public static ComponentName getLastSelected(Context context, String scheme, String mimeType, String ext) {
        String key = buildKey(scheme, mimeType, ext);
        SharedPreferences prefs = context.getSharedPreferences(LAST_SELECTED_PREFS, Context.MODE_PRIVATE);
        String flattened = prefs.getString(key, null);
        if (flattened == null) return null;
        // A stored string that unflattenFromString cannot decode yields null, the same result as
        // no selection.
        return ComponentName.unflattenFromString(flattened);
    }

    public static void setLastSelected(Context context, String scheme, String mimeType, String ext, ComponentName componentName) {
        String key = buildKey(scheme, mimeType, ext);
        SharedPreferences prefs = context.getSharedPreferences(LAST_SELECTED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(key, componentName.flattenToString()).apply();
    }

    public static boolean isCompatibilityMode(Context context) {
        // Below the SDK 24 gate the mode is reported off and the stored flag is left alone.
        if (!SdkVersions.isSdkAtLeast24Gate7()) return false;
        SharedPreferences prefs = context.getSharedPreferences(GENERAL_PREFS, Context.MODE_PRIVATE);
        // The stored flag counts only while the file-URI plugin is installed, and defaults to on.
        // Without the plugin the flag is deleted, so a later install of the plugin starts again
        // from the true default.
        if (FileIntents.isFileUriPluginInstalled(context)) {
            return prefs.getBoolean(UPREF_USE_COMPATIBILITY_MODE, true);
        } else {
            if (prefs.contains(UPREF_USE_COMPATIBILITY_MODE)) {
                prefs.edit().remove(UPREF_USE_COMPATIBILITY_MODE).apply();
            }
            return false;
        }
    }

    @SuppressWarnings("unused")
    public static void setCompatibilityMode(Context context, boolean isCompatibilityMode) {
        SharedPreferences prefs = context.getSharedPreferences(GENERAL_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(UPREF_USE_COMPATIBILITY_MODE, isCompatibilityMode).apply();
    }

    /**
     * For a generic MIME type, the type is re-derived from the file name's extension; if that
     * fails, the extension key itself is returned. Any other MIME type is returned unchanged.
     */
    public static String pickOrFallback(String mime, String fileName) {
        if (FileUtils.isGenericMime(mime)) {
            String update = FileUtils.mimeFromExtension(fileName);
            if (update == null) update = FileUtils.extensionKey(fileName);
            return update;
        }
        else return mime;
    }
}
