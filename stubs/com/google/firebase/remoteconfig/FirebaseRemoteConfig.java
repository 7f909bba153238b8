// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): not served by any registry.
// Keeps the in-app defaults and an active value set. There is no config server: fetch fails, so
// activate leaves the active values as they are and every getter answers from the defaults
// (false / 0 for a key without a default).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> activeValues = new HashMap<>();
    private final Map<String, Object> fetchedValues = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /**
     * The interval is ignored and the task always fails, so fetchedValues stays empty and activate
     * always answers false.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forException(new IOException("Remote config stand-in: no config server"));
    }

    public synchronized Task<Boolean> activate() {
        if (fetchedValues.isEmpty()) {
            return Tasks.forResult(false);
        }
        activeValues.putAll(fetchedValues);
        fetchedValues.clear();
        return Tasks.forResult(true);
    }

    private synchronized Object getValue(String key) {
        if (activeValues.containsKey(key)) {
            return activeValues.get(key);
        }
        return defaults.get(key);
    }

    public boolean getBoolean(String key) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Fewer spellings count as true than in the SDK, which also takes "t" and "y"; those
            // give false here.
            String s = ((String) value).trim().toLowerCase();
            return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on");
        }
        return false;
    }

    public long getLong(String key) {
        Object value = getValue(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
