/*
 * Runs the splash screen against a shadowed remote-config client that returns fixed ad settings,
 * then checks from the log which ad loads were tried and that the splash starts the main screen.
 * The shadow keeps one FlurryConfig and the last listener registered on it. fetchConfig and
 * activateConfig post their callbacks to the main looper, so they fire only when the test lets the
 * looper run. The test fills the static values map before building the splash, and the After
 * method resets the ad state that EsLoad holds in statics.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.es.explorer.SplashActivity;
import com.es.explorer.setup.EsLoad;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConfigListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad placements job: with a network, the splash reads the ad setup from the Flurry config (played
 * here by a shadow answering as the config server would), loads its start_app interstitial through
 * the stand-ins (the app-open ad, then the AdMob interstitial, then IronSource, each answering no
 * fill) and goes on to the main screen on the last callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdPlacementsTest.ShadowFlurryConfig.class, instrumentedPackages = "com.flurry.android")
public class AdPlacementsTest {

    /** The Flurry remote-config client, answering from a fixed config as its server would. */
    @Implements(value = FlurryConfig.class, isInAndroidSdk = false)
    public static class ShadowFlurryConfig {
        /**
         * Answers read by getString; the map is static, so entries put by one test stay for the
         * next unless removed.
         */
        static final Map<String, String> values = new HashMap<>();
        /**
         * One FlurryConfig built lazily by getInstance, so every caller in the process gets the
         * same object and the same shadow listener.
         */
        private static FlurryConfig instance;
        private FlurryConfigListener listener;

        /**
         * An empty body replaces the real constructor, so creating the instance through
         * Shadow.newInstanceOf runs none of the library's setup.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected static FlurryConfig getInstance() {
            if (instance == null) {
                instance = Shadow.newInstanceOf(FlurryConfig.class);
            }
            return instance;
        }

        @Implementation
        protected void registerListener(FlurryConfigListener listener) {
            // Only the last listener is kept, and fetchConfig and activateConfig call it, so a
            // listener must be registered before either callback runs.
            this.listener = listener;
        }

        @Implementation
        protected void fetchConfig() {
            // The success callback is posted rather than called directly, so it reaches the
            // listener on a later looper pass, as a server answer would.
            new Handler(Looper.getMainLooper()).post(() -> listener.onFetchSuccess());
        }

        @Implementation
        protected boolean activateConfig() {
            // The caller gets true at once, and the completion callback with false arrives only
            // after the looper runs.
            new Handler(Looper.getMainLooper()).post(() -> listener.onActivateComplete(false));
            return true;
        }

        @Implementation
        protected String getString(String key, String defaultValue) {
            // A key absent from values returns the caller's default, so only my_configs_ads and
            // fas differ from the defaults here.
            return values.getOrDefault(key, defaultValue);
        }
    }

    @After
    public void forgetAdSetup() {
        // EsLoad keeps the loaded setup in static fields; clearing the flag and the list keeps
        // this test's config from being reused by the next test in the process.
        EsLoad.isLoadedData = false;
        EsLoad.listAdObject = null;
    }

    private static boolean logged(String text) {
        // Searches every line logged under EsLoad's tag, so a message logged at any earlier point
        // of the run counts.
        return ShadowLog.getLogsForTag(EsLoad.MY_TAG).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void splashAdsFallBackInTurnThenMainScreen() throws Exception {
        // start_open_ads set to true makes the splash try the app-open ad before the interstitial,
        // which is the order the log checks below follow.
        ShadowFlurryConfig.values.put("my_configs_ads", "{\"type_ads\":\"admob\",\"id_banner_admob\":\"banner-unit\","
                + "\"id_full_admob\":\"full-unit\",\"id_open_app\":\"open-unit\",\"id_native_admob\":\"native-unit\","
                + "\"id_rewarded_admob\":\"reward-unit\",\"start_open_ads\":true,\"id_banner_fb\":\"\",\"id_full_fb\":\"\","
                + "\"id_native_fb\":\"\",\"id_native_banner_fb\":\"\"}");
        String slots = "{\"inters_ads\":{\"start_app\":{\"first\":\"1\",\"next\":\"1\",\"ads\":[{\"type\":\"admob\",\"id\":\"full-unit\"}]}},"
                + "\"mediation\":{\"enable\":false,\"appid\":\"\"}}";
        // The slot config is stored Base64-encoded with NO_WRAP, so the encoded value has no line
        // breaks.
        ShadowFlurryConfig.values.put("fas", Base64.encodeToString(slots.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        Intent launch = AppLauncher.launcherIntent();
        // setup drives the splash through create, start and resume; the posted config callbacks
        // run only when waitFor lets the looper go.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // waitFor moves the looper on in 20 ms steps with the wall clock for up to 10 s; peek
        // leaves the intent queued for getNextStartedActivity below.
        assertTrue("the splash never went on to the main screen",
                AppLauncher.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 10000));
        // start_open_ads: the app-open ad first, then the AdMob interstitial, then IronSource.
        assertTrue(logged("onAppOpenAdFailedToLoad"));
        assertTrue(logged("onAdFailedToLoad: Admob"));
        assertTrue(logged("onInterstitialAdLoadFailed iron"));
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainESFileActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the started intent, so the main screen is built from that
        // intent here to check that it opens.
        MainESFileActivity main = Robolectric.buildActivity(MainESFileActivity.class, next).setup().get();
        AppLauncher.idle();
        assertTrue(main.isMainScreen());
    }
}
