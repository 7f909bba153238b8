/*
 * Caches Play services availability codes keyed by a client's minimum APK version, so repeated
 * checks can skip the availability checker. checkAvailability returns 0 at once for clients that
 * don't require Play services. Otherwise it tries the cache, then infers success from any higher
 * cached version, and only then asks the checker. Every answer is stored until clearCache empties
 * the map.
 */
package com.norvoro.sodex.gms.common.internal;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import com.google.android.gms.common.api.Api;

public class ApiAvailabilityCache {
    private final SparseIntArray cache;
    private GoogleApiAvailabilityLight availabilityChecker;

    public ApiAvailabilityCache(GoogleApiAvailabilityLight availabilityChecker) {
        this.cache = new SparseIntArray();
        Preconditions.checkNotNull(availabilityChecker);
        this.availabilityChecker = availabilityChecker;
    }

    public void clearCache() {
        this.cache.clear();
    }

    public int checkAvailability(Context context, Api.Client client) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(client);

        int remoteApkVersion;
        int availabilityMinApkVersion;
        int index;

        if (!client.requiresGooglePlayServices()) {
            return 0;
        }
        remoteApkVersion = client.getMinApkVersion();
        // -1 marks a miss, because SparseIntArray returns the given default when the version has
        // no entry.
        availabilityMinApkVersion = this.cache.get(remoteApkVersion, -1);

        if (availabilityMinApkVersion != -1) {
            return availabilityMinApkVersion;
        }

        index = 0;
        while (index < this.cache.size()) {
            int keyApkVersion = this.cache.keyAt(index);
            // Success for a higher version implies success for this lower one: with 12000 cached
            // as 0, a request for 11000 returns 0 without a query.
            if (keyApkVersion > remoteApkVersion && this.cache.get(keyApkVersion) == 0) {
                availabilityMinApkVersion = 0;
                break;
            }
            index++;
        }

        if (availabilityMinApkVersion == -1) {
            availabilityMinApkVersion = this.availabilityChecker.isGooglePlayServicesAvailable(context, remoteApkVersion);
        }

        this.cache.put(remoteApkVersion, availabilityMinApkVersion);
        return availabilityMinApkVersion;
    }
}
