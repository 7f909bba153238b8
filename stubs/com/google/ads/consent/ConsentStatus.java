// Stand-in for the legacy Google ads consent SDK (com.google.ads.consent): not served by any registry.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
