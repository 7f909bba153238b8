/*
 * Wraps the consent library's ConsentInformation behind a lazily created singleton. init must run
 * before the other methods, because it stores the context that each of them passes to
 * ConsentInformation.getInstance. ConsentDialog writes the user's choice through
 * setPersonalizedAds, and PartnerListDialog reads getProviders to build its partner list.
 */
package com.velvatra.ezfiles.ads;

import android.content.Context;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.velvatra.ezfiles.DebugFlags;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.util.List;
import java.util.logging.Logger;

public class GdprConsentHelper {
    private static final Logger logger = Logger.getLogger("FileManager.GDPRConsentHelper");

    /**
     * Null until init is called; the status, update and provider methods use it without a check.
     */
    Context context;

    private static GdprConsentHelper instance;

    public static GdprConsentHelper getInstance() {
        // Created on first use with no locking, so later calls share one helper and its stored
        // context.
        if (null == instance)
            instance = new GdprConsentHelper();

        return instance;
    }

    public void init(Context context) {
        this.context = context;

        // in debug builds this device is registered as a test device inside the EEA
        if (DebugFlags.isDebug()) {
            String deviceId = AndroidUtils.getEmptyText(context);
            ConsentInformation.getInstance(context).addTestDevice(deviceId);
            ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
    }

    /**
     * Always false here, whatever consent status is stored.
     */
    public boolean isConsentNeeded() {
        return false;
    }

    public boolean isConsentUndetermined() {
        return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN;
    }

    public boolean isOptOutRequired() {
        return false;
    }

    /**
     * true stores PERSONALIZED and false stores NON_PERSONALIZED; UNKNOWN is never set from here.
     */
    public void setPersonalizedAds(boolean personalized) {
        if (personalized) {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
        } else {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }
    }

    public void requestConsentUpdate(ConsentInfoUpdateListener listener) {
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(new String[]{"XXXX"}, listener);
    }

    public List<AdProvider> getProviders() {
        return ConsentInformation.getInstance(context).getAdProviders();
    }
}
