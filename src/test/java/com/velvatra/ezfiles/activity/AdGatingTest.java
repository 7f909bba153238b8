package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.PreferUtils;
import com.explorer.filemanager.file.explorer.ex.R;
import com.google.android.gms.ads.AdView;
import com.velvatra.ezfiles.user.AdsPolicy;
import com.velvatra.ezfiles.user.UserTrialState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Ad gating job: with no licence and no purchase the home screen's delayed banner and the exit
 * dialog's native ad are requested (through the AdMob stand-in, which answers no fill); once the
 * test records a purchase the same screen requests neither.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGatingTest {

    private static ViewGroup homeBanner() throws Exception {
        AppLauncher.disconnectNetwork();
        MainESFileActivity main = (MainESFileActivity) new AppLauncher().start(AppLauncher.launcherIntent());
        ViewGroup banner = main.getCurrentFragment().getView().findViewById(R.id.ads_banner);
        // The home screen asks for its banner 5 s after it is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppLauncher.idle();
        return banner;
    }

    @Test
    public void unpaidUserGetsTheBannerAndAPurchaseTurnsItOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The ad setup an earlier start stored from the ad config.
        PreferUtils.setTypeAds(context, "admob");
        PreferUtils.setIdBannerAdmob(context, "banner-unit");
        PreferUtils.setIdNativeAdmob(context, "native-unit");

        ViewGroup unpaid = homeBanner();
        assertFalse(UserTrialState.isTrialActive());
        assertTrue(AdsPolicy.getNativeRefreshMillis() < Long.MAX_VALUE);
        assertEquals(1, unpaid.getChildCount());
        assertTrue(unpaid.getChildAt(0) instanceof AdView);
        assertEquals("banner-unit", ((AdView) unpaid.getChildAt(0)).getAdUnitId());
        assertTrue("the banner's no-fill answer did not reach the code", ShadowLog.getLogsForTag("FA-standin").stream()
                .anyMatch(l -> l.msg.contains("ads_banner") && l.msg.contains("onAdFailedToLoad")));
        long exitAdRequests = exitAdAnswers();
        assertTrue("the exit dialog's ad was not requested", exitAdRequests > 0);

        // Paid: only test code records the purchase.
        PreferUtils.setPurChaseApp(context, true);
        ViewGroup paid = homeBanner();
        assertEquals(0, paid.getChildCount());
        assertEquals(exitAdRequests, exitAdAnswers());
    }

    private static long exitAdAnswers() {
        return ShadowLog.getLogsForTag(EsLoad.MY_TAG).stream()
                .filter(l -> l.msg.contains("Native_AM_ExitApp_onAdFailedToLoad")).count();
    }
}
