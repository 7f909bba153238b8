// Stand-in for the legacy Google ads consent SDK (com.google.ads.consent): not served by any registry.
// Keeps the user's consent status in the app's private preferences, as the SDK does. There is no
// consent server: requestConsentInfoUpdate ends, on the main thread, with a failure, and the
// provider list stays empty.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsentInformation {
    private static final String PREFS = "mobileads_consent";
    private static final String KEY_STATUS = "consent_status";
    private static ConsentInformation instance;

    private final Context context;
    private final Set<String> testDevices = new HashSet<>();
    private final List<AdProvider> adProviders = new ArrayList<>();
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new ConsentInformation(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Test devices and the debug geography are only recorded here and change nothing, while in the
     * SDK they make a test device answer as if inside or outside the EEA.
     */
    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public void setDebugGeography(DebugGeography geography) {
        this.debugGeography = geography;
    }

    public DebugGeography getDebugGeography() {
        return debugGeography;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public ConsentStatus getConsentStatus() {
        String name = prefs().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name());
        try {
            return ConsentStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString(KEY_STATUS, status.name()).apply();
    }

    /**
     * publisherIds is ignored, and the failure comes even when a status is already stored.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToUpdateConsentInfo("Consent stand-in: no consent server");
                }
            }
        });
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>(adProviders);
    }
}
