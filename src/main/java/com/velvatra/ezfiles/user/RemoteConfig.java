/*
 * Singleton wrapper around Firebase Remote Config that answers the app's feature and ad questions.
 * initialize first builds a map of local defaults and checks Google Play services and the device
 * model. Only then does it set up Firebase, start a fetch, and activate the fetched values once
 * the fetch completes. Most getters consult the initialized flag: while it is false they return
 * the local default or a hardcoded fallback. Several ad switches are further gated by isBlocked
 * and by the number of days since first launch. A failed initialization is caught and reported
 * together with the app's signing hashes.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velvatra.ezfiles.DebugFlags;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.dialog.ExitAdDialogFragment;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

public class RemoteConfig {

    private static final Logger LOGGER = FileManagerLog.getLogger(RemoteConfig.class);

    /**
     * Created lazily by getInstance without synchronization; remote values are only read after
     * initialize has run on it.
     */
    private static RemoteConfig instance;
    /**
     * Getters that fall back to this map need initialize to have run first; otherwise the lookups
     * return null and their unboxing casts fail.
     */
    HashMap<String, Object> defaults = new HashMap<String, Object>();
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * True only after Firebase was set up in initialize. It stays false when Play services are
     * unavailable, when the model is excluded, or when initialization throws.
     */
    private boolean initialized;
    private boolean deviceSupported;

    /**
     * Numeric settings are stored as Long so they match FirebaseRemoteConfig.getLong and the
     * (Long) casts in the getters; flags are stored as Boolean.
     */
    private void loadRemoteConfigDefaults() {
        defaults.put("enable_ads_screen_height", 565L);
        defaults.put("enable_ads_after", 2L);
        defaults.put("enable_ads_to_all_after", 5L);
        defaults.put("show_intensive_ads_after", 8L);
        defaults.put("show_desktop_ads_to_all_v2", true);
        defaults.put("ads_to_all_screen_height", 565L);
        defaults.put("desktop_native_refresh", 120000L);
        defaults.put("show_exit_app_ads", false);
        defaults.put("show_rewarded_ads", false);
        defaults.put("desktop_ads_prevent_surprise", false);
        defaults.put("exit_app_ads_style", (long) ExitAdDialogFragment.THEME_NONE);
        defaults.put("enable_in_app_billing", false);
        defaults.put("enable_free_trial_v2", false);
        defaults.put("enable_onetime_purchase", true);
        defaults.put("show_premium_discount", false);
        defaults.put("ads_cta_button_color", 0L);
        defaults.put("ads_config", 0L);
        defaults.put("ads_random", 50L);
        defaults.put("fb_native_banner", false);
        defaults.put("ads_desktop_config", 0L);
        defaults.put("ads_analysis_config", 0L);
        defaults.put("ads_video_player_config", 0L);
        defaults.put("ads_analysis_show_progress", false);
        defaults.put("ads_show_when_bottom_menu_height", 590L);
        defaults.put("ads_limit_clickable_assets", true);
        defaults.put("ads_rewarded_toolbar_after", 10000L);
        defaults.put("ads_rewarded_style", 0L);
        defaults.put("ads_video_player_type", 0L);
        defaults.put("exit_app_ads_type", 2L);
        defaults.put("exit_app_ads_min_time", 1500L);
        defaults.put("ads_desktop_type", 3L);
        defaults.put("ads_desktop_random", 0L);
        defaults.put("show_gdpr_consent", false);
        defaults.put("show_ads_settings", false);
        defaults.put("show_diagnostics_settings", false);
        defaults.put("ui_upgrade_button", 0L);
        defaults.put("ui_analysis_menu", 0L);
        defaults.put("show_desktop_native_ads", false);
        defaults.put("show_recyclebin_ads", false);
        defaults.put("show_analysis_ads", false);
    }

    public static RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public void initialize(Context context) {
        try {
            // firebaseRemoteConfig doubles as the run-once guard. When Play services are missing
            // it stays null, so a later call repeats the whole check and reloads this map.
            if (firebaseRemoteConfig == null) {
                loadRemoteConfigDefaults();

                com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
                int availabilityResult = apiAvailability.isGooglePlayServicesAvailable(context);

                // 0 is ConnectionResult.SUCCESS in Google Play services.
                boolean available = availabilityResult == 0;
                deviceSupported = available;

                if (available && isDeviceSupported()) {
                    com.google.firebase.FirebaseApp.initializeApp(context);

                    firebaseRemoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

                    com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder settingsBuilder = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder();
                    settingsBuilder.setDeveloperModeEnabled(false);
                    com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();

                    firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
                    // Handing the defaults to Firebase makes getBoolean and getLong return them
                    // for keys the server does not provide.
                    firebaseRemoteConfig.setDefaultsAsync(defaults);

                    // The 86,400-second argument is the cache expiration, so within a day the
                    // fetch is served from cached values. Fetched values take effect only after
                    // activate runs in the listener, and until then the getters read the
                    // previously active values.
                    firebaseRemoteConfig
                            .fetch(getFetchIntervalSeconds())
                            .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        LOGGER.fine("Dynamic config fetch succeeded");
                                        RemoteConfig.this.firebaseRemoteConfig.activate();
                                    } else {
                                        LOGGER.fine("Dynamic config fetch failed");
                                    }
                                }
                            });

                    if (AndroidUtils.attachHandlerToThread("GoogleApiHandler")) {
                        LOGGER.fine("ThreadGuard : GoogleApiHandler");
                    }

                    // Set as soon as the fetch is started rather than when it completes, so early
                    // calls read defaults or earlier activated values through Firebase.
                    this.initialized = true;
                } else {
                    this.initialized = false;
                }
            }
        } catch (RuntimeException | VerifyError e) {
            e.printStackTrace();

            // report the failure together with the app's signature hashes
            String hash = null;

            try {
                // The string becomes "sign:" followed by each hash and ":::". If the package
                // lookup throws before the prefix is set, hash stays null and the report is sent
                // with null content.
                Set<String> hashSet = AndroidUtils.getSignatureHashes(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
                hash = "sign:";
                for (String s : hashSet) {
                    hash += s + ":::";
                }
            } catch (Exception ex) {
                //
            }

            ReportBuilder report = Reporter.create();
            report.begin();
            report.setName("FIREBASE INIT ERROR");
            report.setThrowable(e);
            report.setContent(hash);
            report.send();
        }
    }

    private long getFetchIntervalSeconds() {
        // 24 hours in seconds: 24 × 60 × 60 = 86,400.
        return 86400L;
    }

    public boolean isDeviceSupported() {
        // Excludes one device model from Firebase setup; initialize checks this together with Play
        // services availability.
        return !"LG-E615f".equals(Build.MODEL);
    }

    // Gate for the remote ad switches; always off, so those ads stay disabled
    private boolean isBlocked() {
        return false;
    }

    public boolean isAnalysisAdsEnabled() {
        if (!this.initialized) {
            return false;
        }
        // The same two gates guard every remote ad switch below: without initialization or without
        // isBlocked, false is returned before the remote key is read.
        if (!isBlocked()) {
            return false;
        }
        return firebaseRemoteConfig.getBoolean("show_analysis_ads");
    }

    public boolean isDesktopNativeAdsEnabled() {
        if (!this.initialized) {
            return false;
        }
        if (!isBlocked()) {
            return false;
        }
        return firebaseRemoteConfig.getBoolean("show_desktop_native_ads");
    }

    /**
     * Unlike the ad switches, this flag is not gated by isBlocked, and debug builds always get
     * true.
     */
    public boolean isDesktopAdsToAllEnabled() {
        if (DebugFlags.isDebug()) {
            return true;
        }

        if (!this.initialized) {
            // Before initialization the local default (true) applies regardless of how long ago
            // the app was first launched.
            return (Boolean) defaults.get("show_desktop_ads_to_all_v2");
        }

        long install = UserSettings.getFirstLaunchTime();
        // Example: with enable_ads_to_all_after = 5, a first launch 3 days ago gives 259,200,000
        // ms, which is below 432,000,000 ms, so the result is false. After 5 days the remote flag
        // decides.
        if (System.currentTimeMillis() - install < firebaseRemoteConfig.getLong("enable_ads_to_all_after") * 24L * 60L * 60L * 1000L) {
            return false;
        }

        return firebaseRemoteConfig.getBoolean("show_desktop_ads_to_all_v2");
    }

    public boolean isDiagnosticsSettingsEnabled() {
        if (DebugFlags.isDebug()) {
            return true;
        }
        if (!this.initialized) {
            return (Boolean) defaults.get("show_diagnostics_settings");
        }
        return firebaseRemoteConfig.getBoolean("show_diagnostics_settings");
    }

    public boolean isRecycleBinAdsEnabled() {
        if (!this.initialized) {
            return false;
        }
        if (!isBlocked()) {
            return false;
        }
        return firebaseRemoteConfig.getBoolean("show_recyclebin_ads");
    }

    public boolean isExitAppAdsEnabled() {
        if (!this.initialized) {
            return false;
        }
        if (!isBlocked()) {
            return false;
        }
        // Exit ads also wait for the intensive-ads age; with the default of 8 days, a first launch
        // 7 days ago yields false.
        if (!isIntensiveAdsTimeReached()) {
            return false;
        }
        return firebaseRemoteConfig.getBoolean("show_exit_app_ads");
    }

    /**
     * This reads firebaseRemoteConfig without an initialized check, so callers must check
     * initialized first, as every caller in this class does. With the default of 8 days, the
     * threshold is 8 × 86,400,000 = 691,200,000 ms since first launch.
     */
    public boolean isIntensiveAdsTimeReached() {
        long install = UserSettings.getFirstLaunchTime();
        return System.currentTimeMillis() - install >= firebaseRemoteConfig.getLong("show_intensive_ads_after") * 24L * 60L * 60L * 1000L;
    }

    public boolean isPremiumDiscountEnabled() {
        if (!this.initialized) {
            return (Boolean) defaults.get("show_premium_discount");
        }
        return firebaseRemoteConfig.getBoolean("show_premium_discount");
    }

    public boolean isRewardedAdsEnabled() {
        if (!this.initialized) {
            return false;
        }
        if (!isBlocked()) {
            return false;
        }
        return firebaseRemoteConfig.getBoolean("show_rewarded_ads");
    }

    public int getAdsRewardedStyle() {
        if (DebugFlags.isDebug()) {
            return 1;
        }
        return this.initialized ? (int) firebaseRemoteConfig.getLong("ads_rewarded_style") : 0;
    }

    public boolean isRewardedToolbarTimeReached() {
        if (DebugFlags.isDebug()) {
            return true;
        }
        // This gate runs before initialized is consulted, so outside debug builds the result is
        // false even before initialize.
        if (!isBlocked()) {
            return false;
        }

        // The default of 10,000 days puts the threshold at 864,000,000,000 ms after first launch.
        long afterToolbar = !this.initialized ? ((Long) defaults.get("ads_rewarded_toolbar_after")) : firebaseRemoteConfig.getLong("ads_rewarded_toolbar_after");

        long install = UserSettings.getFirstLaunchTime();
        return System.currentTimeMillis() - install >= afterToolbar * 24L * 60L * 60L * 1000L;
    }

    public int getVideoPlayerType() {
        if (!this.initialized) {
            return 0;
        }
        if (!isBlocked()) {
            return 0;
        }
        if (!isIntensiveAdsTimeReached()) {
            return 0;
        }
        return (int) firebaseRemoteConfig.getLong("ads_video_player_type");
    }

    public boolean isAnalysisShowProgress() {
        if (DebugFlags.isDebug()) {
            return new Random().nextBoolean();
        }
        if (!this.initialized) {
            return (Boolean) defaults.get("ads_analysis_show_progress");
        }
        return firebaseRemoteConfig.getBoolean("ads_analysis_show_progress");
    }

    public int getAdsDesktopRandom() {
        if (!this.initialized) {
            // This fallback of 50 differs from the map's default of 0. It is used, for example, in
            // debug builds, where getAdsDesktopType returns 3 and this becomes the percentage in
            // AdsPolicy.shouldShowAdsRandomly.
            return 50;
        }
        return (int) firebaseRemoteConfig.getLong("ads_desktop_random");
    }

    public int getAdsDesktopType() {
        if (DebugFlags.isDebug()) {
            return 3;
        }

        // Outside debug builds, type 1, which AdsPolicy treats as always show, is returned until
        // Firebase is initialized and the intensive-ads age is reached. Only then does the remote
        // code apply.
        return !this.initialized
                ? 1
                : !isIntensiveAdsTimeReached()
                ? 1
                : (int) firebaseRemoteConfig.getLong("ads_desktop_type");
    }

    public long getExitAppMinTime() {
        // The uninitialized fallback is 1000 ms, not the 1500 ms in the defaults map.
        return !initialized ? 1000L : firebaseRemoteConfig.getLong("exit_app_ads_min_time");
    }

    public int getExitAppAdsType() {
        // The fallback 1 means always in AdsPolicy.isRandomAdsEnabled; the map's default of 2,
        // meaning never, is only seen through Firebase.
        return !initialized ? 1 : (int) firebaseRemoteConfig.getLong("exit_app_ads_type");
    }

    public int getExitAppAdsStyle() {
        return !initialized ? ExitAdDialogFragment.THEME_NONE : (int) firebaseRemoteConfig.getLong("exit_app_ads_style");
    }

    public long getNativeRefreshMillis() {
        // The value is in milliseconds; the default 120,000 ms is 2 minutes.
        return !initialized ? ((Long) defaults.get("desktop_native_refresh")) : firebaseRemoteConfig.getLong("desktop_native_refresh");
    }

    public int getAppDesktopHeight() {
        return !initialized ? ((Long) defaults.get("enable_ads_screen_height")).intValue() : (int) firebaseRemoteConfig.getLong("enable_ads_screen_height");
    }

    public int getAdsToAllScreenHeight() {
        return !initialized ? ((Long) defaults.get("ads_to_all_screen_height")).intValue() : (int) firebaseRemoteConfig.getLong("ads_to_all_screen_height");
    }

    public boolean isGdprConsentEnabled() {
        if (DebugFlags.isDebug()) {
            return true;
        }

        if (!this.initialized) {
            return (Boolean) defaults.get("show_gdpr_consent");
        }
        return firebaseRemoteConfig.getBoolean("show_gdpr_consent");
    }

    public int getUiAnalysisMenu() {
        if (!initialized) {
            return ((Long) defaults.get("ui_analysis_menu")).intValue();
        }
        return (int) firebaseRemoteConfig.getLong("ui_analysis_menu");
    }

    public boolean isFreeTrialEnabled() {
        if (!initialized) {
            return (Boolean) defaults.get("enable_free_trial_v2");
        }
        return firebaseRemoteConfig.getBoolean("enable_free_trial_v2");
    }

    public boolean isOnetimePurchaseEnabled() {
        if (!initialized) {
            return (Boolean) defaults.get("enable_onetime_purchase");
        }
        return firebaseRemoteConfig.getBoolean("enable_onetime_purchase");
    }

    public int getBottomMenuHeight() {
        return !initialized ? ((Long) defaults.get("ads_show_when_bottom_menu_height")).intValue() : (int) firebaseRemoteConfig.getLong("ads_show_when_bottom_menu_height");
    }

    public int getUiUpgradeButton() {
        return !initialized ? ((Long) defaults.get("ui_upgrade_button")).intValue() : (int) firebaseRemoteConfig.getLong("ui_upgrade_button");
    }

    public boolean isAdsSettingsEnabled() {
        if (DebugFlags.isDebug()) {
            return true;
        }
        if (!initialized) {
            return (Boolean) defaults.get("show_ads_settings");
        }
        return firebaseRemoteConfig.getBoolean("show_ads_settings");
    }

    public boolean isFeatureLocked() {
        return false;
    }
}
