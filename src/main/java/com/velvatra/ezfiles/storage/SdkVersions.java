/*
 * Answers Android version questions by comparing Build.VERSION.SDK_INT with fixed API levels, some
 * of them combined with DeviceQuirks device checks. It keeps no state of its own, so every call
 * rereads the SDK level and the results cannot change within a process. Many methods with Gate
 * suffixes repeat the comparison of an unsuffixed method, and three methods always return false.
 * applyRadioPaddingFix is the one method that changes anything: it adjusts a RadioButton's padding
 * on very old platforms.
 */
package com.velvatra.ezfiles.storage;

import android.graphics.drawable.Drawable;
import android.os.Build.VERSION;
import android.widget.RadioButton;

import androidx.core.widget.CompoundButtonCompat;

public class SdkVersions {
    /**
     * Always false, on every SDK level and device.
     */
    public static boolean isScopedOverrideOff() {
        return false;
    }

    public static boolean isNougatOrLaterChromeOs() {
        // Needs both SDK 24 or later and a device name that DeviceQuirks.isChromeOs recognises.
        return VERSION.SDK_INT >= 24 && DeviceQuirks.isChromeOs();
    }

    public static boolean isAndroid10Huawei() {
        // The SDK test comes first, so the manufacturer lookup only runs on level 29.
        return VERSION.SDK_INT == 29 && DeviceQuirks.isHuawei();
    }

    public static boolean isAndroid9OldChromeOs() {
        // isChromeOs must stay first: getChromeOsVersion treats a call on other devices as
        // unreachable, and && skips it unless the device is ChromeOS on SDK 28. An unparsable
        // fingerprint yields version 0, which counts as below 81.
        return DeviceQuirks.isChromeOs() && VERSION.SDK_INT == 28 && DeviceQuirks.getChromeOsVersion() < 81;
    }

    public static boolean isLegacyNonXiaomi() {
        // Below SDK 28 and not Xiaomi, so a Xiaomi device on 27 gives false.
        return VERSION.SDK_INT < 28 && !DeviceQuirks.isXiaomi();
    }

    public static boolean isLegacyNonChromeOs() {
        return VERSION.SDK_INT < 28 && !DeviceQuirks.isChromeOs();
    }

    /**
     * The platform image decoder reads DNG (raw camera) files from Android 7.0.
     */
    public static boolean isDngSupported() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtMost25() {
        return VERSION.SDK_INT <= 25;
    }

    public static boolean isSdkNougatThroughPie() {
        // Inclusive range: 24 and 28 both give true, while 23 and 29 give false.
        return VERSION.SDK_INT >= 24 && VERSION.SDK_INT <= 28;
    }

    public static boolean isSdkOreoThroughPie() {
        // Same range as isSdkOreoThroughPieAlt, written with < 29 instead of <= 28.
        return VERSION.SDK_INT >= 26 && VERSION.SDK_INT < 29;
    }

    public static boolean isSdkAtLeast29() {
        return VERSION.SDK_INT >= 29;
    }

    public static boolean isSdkBelow29() {
        return VERSION.SDK_INT < 29;
    }

    public static boolean isSdkAtLeast30() {
        return VERSION.SDK_INT >= 30;
    }

    public static boolean isSdkExactly28() {
        return VERSION.SDK_INT == 28;
    }

    public static boolean isSdkAtMost28() {
        return VERSION.SDK_INT <= 28;
    }

    public static boolean isSdkAtLeast28() {
        return VERSION.SDK_INT >= 28;
    }

    public static boolean isSdkExactly29() {
        return VERSION.SDK_INT == 29;
    }

    public static boolean isSdkAtLeast26() {
        return VERSION.SDK_INT >= 26;
    }

    public static boolean isSdkBelow27() {
        return VERSION.SDK_INT < 27;
    }

    public static boolean isSdkExactly26() {
        return VERSION.SDK_INT == 26;
    }

    public static boolean isSdkAtLeast26Gate1() {
        // Gate1 through Gate5 all give the same answer as isSdkAtLeast26.
        return VERSION.SDK_INT >= 26;
    }

    public static boolean isSdkAtLeast26Gate2() {
        return VERSION.SDK_INT >= 26;
    }

    public static boolean isSdkAtLeast26Gate3() {
        return VERSION.SDK_INT >= 26;
    }

    public static boolean isSdkAtLeast26Gate4() {
        return VERSION.SDK_INT >= 26;
    }

    public static boolean isSdkAtLeast26Gate5() {
        // No effect, because ignoreSdkLevel has an empty body.
        ignoreSdkLevel(29);
        return VERSION.SDK_INT >= 26;
    }

    /**
     * Every isSdkAtLeast24 variant returns SDK_INT >= 24, Gate3 included through its call to
     * Gate8.
     */
    public static boolean isSdkAtLeast24Gate1() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkBelow26() {
        return VERSION.SDK_INT < 26;
    }

    public static boolean isSdkAtLeast24Gate2() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtLeast24() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtLeast24Gate3() {
        // Delegates to isSdkAtLeast24Gate8, so its answer matches the other level-24 checks.
        return isSdkAtLeast24Gate8();
    }

    public static boolean isSdkAtLeast24Gate4() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtLeast24Gate5() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtLeast24Gate6() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtLeast24Gate7() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtLeast24Gate8() {
        return VERSION.SDK_INT >= 24;
    }

    public static boolean isSdkAtLeast23() {
        // Gate1 through Gate8 repeat this same comparison with level 23.
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate1() {
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate2() {
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate3() {
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate4() {
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate5() {
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate6() {
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate7() {
        return VERSION.SDK_INT >= 23;
    }

    public static boolean isSdkAtLeast23Gate8() {
        return VERSION.SDK_INT >= 23;
    }

    /**
     * Always false, on every SDK level and device.
     */
    public static boolean isNeverSupported() {
        return false;
    }

    public static boolean isSdkAtLeast28Gate1() {
        return VERSION.SDK_INT >= 28;
    }

    public static boolean isSdkAtLeast16() {
        return VERSION.SDK_INT >= 16;
    }

    public static boolean isSdkAtLeast28Gate2() {
        return VERSION.SDK_INT >= 28;
    }

    public static boolean isSdkOutsideRange21To29() {
        // True on both sides of 21 to 29: levels 20 and 30 give true, while 21 and 29 give false.
        return VERSION.SDK_INT < 21 || VERSION.SDK_INT > 29;
    }

    public static boolean isSdkBelow21() {
        return VERSION.SDK_INT < 21;
    }

    public static boolean isSdkBelow21Gate1() {
        return VERSION.SDK_INT < 21;
    }

    public static boolean isSdkAtLeast28Gate3() {
        return VERSION.SDK_INT >= 28;
    }

    public static boolean isSdkAtLeast28Gate4() {
        return VERSION.SDK_INT >= 28;
    }

    public static boolean isSdkExactly19() {
        // Matches level 19 only; 18 and 20 give false.
        return VERSION.SDK_INT == 19;
    }

    public static boolean isSdkAtLeast21() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast19() {
        return VERSION.SDK_INT >= 19;
    }

    public static boolean isSdkAtLeast21Gate1() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast18() {
        return VERSION.SDK_INT >= 18;
    }

    public static boolean isSdkAtLeast18Gate1() {
        return VERSION.SDK_INT >= 18;
    }

    public static boolean isSdkAtLeast21Gate2() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast21Gate3() {
        return VERSION.SDK_INT >= 21;
    }

    /**
     * Always false, on every SDK level and device.
     */
    public static boolean isRuntimeOverrideOff() {
        return false;
    }

    public static boolean isSdkAtLeast21Gate4() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast16Gate1() {
        return VERSION.SDK_INT >= 16;
    }

    public static boolean isSdkJellyBeanThroughKitKat() {
        // Inclusive range: 16 and 19 give true, 20 gives false.
        return VERSION.SDK_INT >= 16 && VERSION.SDK_INT <= 19;
    }

    public static boolean isSdkAtLeast19Gate1() {
        return VERSION.SDK_INT >= 19;
    }

    public static boolean isSdkAtLeast21Gate5() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast16Gate2() {
        return VERSION.SDK_INT >= 16;
    }

    public static boolean isSdkOreoThroughPieAlt() {
        // Gives the same result as isSdkOreoThroughPie at every level.
        return VERSION.SDK_INT >= 26 && VERSION.SDK_INT <= 28;
    }

    public static boolean isSdkAtLeast21Gate6() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast21Gate7() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast21Gate8() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast21Gate9() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast21Gate10() {
        return VERSION.SDK_INT >= 21;
    }

    public static boolean isSdkAtLeast19Gate2() {
        return VERSION.SDK_INT >= 19;
    }

    public static boolean isSdkAtLeast16Gate3() {
        return VERSION.SDK_INT >= 16;
    }

    public static boolean isSdkAtLeast16Gate4() {
        return VERSION.SDK_INT >= 16;
    }

    public static boolean isSdkAtLeast19Gate3() {
        return VERSION.SDK_INT >= 19;
    }

    public static boolean isSdkAtLeast19Gate4() {
        return VERSION.SDK_INT >= 19;
    }

    public static boolean isSdkAtLeast16Gate5() {
        return VERSION.SDK_INT >= 16;
    }

    // Intentionally empty.
    public static void ignoreSdkLevel(int level) {
    }

    // Intentionally empty.
    public static void ignoreSdkPair(int level1, int level2) {
    }

    public static void applyRadioPaddingFix(RadioButton radioButton) {
        // Acts only below SDK 17. A null button, or any level from 17 on, leaves the view
        // untouched.
        if (radioButton != null && VERSION.SDK_INT < 17) {
            Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(radioButton);
            // Left padding grows by the button drawable's intrinsic width, and a missing drawable
            // adds 0. For example, padding 8 with a 32-pixel drawable becomes 40. Each call adds
            // the width again, so a second call on the same button widens it further.
            int paddingLeft = radioButton.getPaddingLeft() + (buttonDrawable != null ? buttonDrawable.getIntrinsicWidth() : 0);
            radioButton.setPadding(paddingLeft, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
        }
    }
}
