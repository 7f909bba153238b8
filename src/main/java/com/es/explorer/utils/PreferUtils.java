/*
 * Reads and writes app settings in one private SharedPreferences file named KEY_APP. The settings
 * cover the purchase flags, the chosen ad network type, ad unit ids per network and format,
 * more-app data, and the notification schedule and content. Each accessor opens the file anew
 * through the given Context, so that Context only has to be valid during the call. A missing key
 * yields a fixed default: false, "", 12 or 0. Purchase, ad type, id and more-app setters use
 * commit, which writes synchronously; the other setters use apply.
 */
package com.es.explorer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferUtils {
    /**
     * Name of the single preferences file that every accessor opens; the other constants are key
     * names inside it.
     */
    private static final String KEY_APP = "KEY_APP";
    private static final String KEY_REMOVE_ADS = "KEY_REMOVE_ADS";
    /**
     * Holds the full-purchase flag read by isPurchaseApp, kept separate from KEY_REMOVE_ADS.
     */
    private static final String KEY_PURCHASE = "KEY_PURCHASE";
    private static final String TYPE_ADS = "TYPE_ADS";
    private static final String ID_OPEN_APP_ADMOB = "ID_OPEN_APP_ADMOB";
    private static final String ID_FULL_ADMOB = "ID_FULL_ADMOB";
    private static final String ID_BANNER_ADMOB = "ID_BANNER_ADMOB";
    private static final String ID_NATIVE_ADMOB = "ID_NATIVE_ADMOB";
    private static final String ID_REWARDED_ADMOB = "ID_REWARDED_ADMOB";
    private static final String ID_FULL_FAN = "ID_FULL_FAN";
    private static final String ID_BANNER_FAN = "ID_BANNER_FAN";
    private static final String ID_NATIVE_FAN = "ID_NATIVE_FAN";
    private static final String ID_NATIVE_BANNER_FAN = "ID_NATIVE_BANNER_FAN";
    private static final String IS_OPEN_IRON = "IS_OPEN_IRON";
    private static final String ID_IRON = "ID_IRON";
    private static final String IS_OPEN_ADS = "IS_OPEN_ADS";
    /**
     * These key constants are public, unlike those above, so other classes can refer to the same
     * entries by name.
     */
    public static final String MINUTE = "MINUTE";
    public static final String HOUR = "HOUR";
    public static final String NOTIFI = "NOTIFI";
    public static final String SIZE_LIST = "SIZE_LIST";
    public static final String CONTENT_NOTIFI_TITLE = "CONTENT_NOTIFI_TITLE";
    public static final String CONTENT_NOTIFI_TEXT = "CONTENT_NOTIFI_TEXT";
    public static final String PACK_TRANSFER = "PACK_TRANSFER";
    public static final String CONTROL_TRANSFER_DIALOG = "CONTROL_TRANSFER_DIALOG";

    /**
     * Stays false until setPurchaseRemoveAds stores true, so ads show by default. Each method in
     * Action checks this flag before loading anything.
     */
    public static boolean isPurchaseRemoveAds(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_REMOVE_ADS, false);
    }

    /**
     * commit writes synchronously on the calling thread before returning.
     */
    public static void setPurchaseRemoveAds(Context mContext, boolean isPurchase) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_REMOVE_ADS, isPurchase);
        editor.commit();
    }

    /**
     * Action treats this flag like remove-ads: in most of its methods either flag being true hides
     * ads.
     */
    public static boolean isPurchaseApp(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_PURCHASE, false);
    }

    public static void setPurChaseApp(Context mContext, boolean isPurchase) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_PURCHASE, isPurchase);
        editor.commit();
    }

    /**
     * Action compares the stored string ignoring case against "admob" and "fb"; any other value
     * makes showNativeBanner and showNativeAds load nothing.
     */
    public static void setTypeAds(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TYPE_ADS, idAds);
        editor.commit();
    }

    /**
     * Defaults to "", so before setTypeAds runs, Action matches neither "admob" nor "fb" in its
     * native banner and native ad methods.
     */
    public static String getTypeAds(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(TYPE_ADS, "");
    }

    public static void setIdOpenAppAdmob(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_OPEN_APP_ADMOB, idAds);
        editor.commit();
    }

    /**
     * The only getter wrapped in try/catch. If opening the preferences throws, for example on a
     * null Context, the trace is printed and "" is returned, just as for a missing key.
     */
    public static String getIdOpenAppAdmob(Context mContext) {
        try {
            SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
            return preferences.getString(ID_OPEN_APP_ADMOB, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void setIdFullAdmob(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_FULL_ADMOB, idAds);
        editor.commit();
    }

    /**
     * Returns "" rather than null when no id was stored.
     */
    public static String getIdFullAdmob(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_FULL_ADMOB, "");
    }

    public static void setIdBannerAdmob(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_BANNER_ADMOB, idAds);
        editor.commit();
    }

    public static String getIdBannerAdmob(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_BANNER_ADMOB, "");
    }

    public static void setIdNativeAdmob(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_NATIVE_ADMOB, idAds);
        editor.commit();
    }

    public static String getIdNativeAdmob(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_NATIVE_ADMOB, "");
    }

    public static void setIdRewardedAdmob(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_REWARDED_ADMOB, idAds);
        editor.commit();
    }

    public static String getIdRewardedAdmob(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_REWARDED_ADMOB, "");
    }

    /**
     * Ids ending in _FAN sit under their own keys, apart from the AdMob ones, so changing TYPE_ADS
     * keeps both sets.
     */
    public static void setIdFullFAN(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_FULL_FAN, idAds);
        editor.commit();
    }

    public static String getIdFullFAN(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_FULL_FAN, "");
    }

    public static void setIdBannerFAN(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_BANNER_FAN, idAds);
        editor.commit();
    }

    public static String getIdBannerFAN(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_BANNER_FAN, "");
    }

    public static void setIdNativeFAN(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_NATIVE_FAN, idAds);
        editor.commit();
    }

    public static String getIdNativeFAN(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_NATIVE_FAN, "");
    }

    public static void setIdNativeBannerFAN(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_NATIVE_BANNER_FAN, idAds);
        editor.commit();
    }

    public static String getIdNativeBannerFAN(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_NATIVE_BANNER_FAN, "");
    }

    /**
     * Uses apply, unlike the id setters. The value is visible in memory at once and written to
     * disk later, so isOpenIron in this process sees it immediately.
     */
    public static void setOpenIron(Context mContext, boolean isOpenIron) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_OPEN_IRON, isOpenIron);
        editor.apply();
    }

    /**
     * Defaults to false when nothing was stored.
     */
    public static boolean isOpenIron(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(IS_OPEN_IRON, false);
    }

    /**
     * Commits synchronously, like the other id setters.
     */
    public static void setIdIron(Context mContext, String idAds) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ID_IRON, idAds);
        editor.commit();
    }

    public static String getIdIron(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(ID_IRON, "");
    }

    //more app
    public static void setDataMoreApp(Context mContext, String data) {
        // The key DATA_MORE_APP is written as a literal here, and getDataMoreApp must use exactly
        // the same text.
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DATA_MORE_APP", data);
        editor.commit();
    }

    /**
     * Returns "" if nothing was saved under DATA_MORE_APP.
     */
    public static String getDataMoreApp(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString("DATA_MORE_APP", "");
    }

    //---------notification
    public static void setOpenNotifi(Activity activity, boolean isOpen) {
        // isOpenNotifi reads false until this stores true.
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(NOTIFI, isOpen);
        editor.apply();
    }

    public static boolean isOpenNotifi(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(NOTIFI, false);
    }

    /**
     * Values are stored as given with no range check, so 25 is kept as 25.
     */
    public static void setHour(Activity activity, int hour) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(HOUR, hour);
        editor.apply();
    }

    /**
     * With nothing saved, getHour gives 12 and getMinute gives 0, so the default time is 12:00.
     */
    public static int getHour(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getInt(HOUR, 12);
    }

    /**
     * The size is stored independently of the comma lists below; nothing here keeps it equal to
     * their element count.
     */
    public static void setSizeListContentNotifi(Activity activity, int size) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(SIZE_LIST, size);
        editor.apply();
    }

    /**
     * Returns 0 when unset.
     */
    public static int getSizeListContentNotifi(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getInt(SIZE_LIST, 0);
    }

    public static void setMinute(Activity activity, int minute) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(MINUTE, minute);
        editor.apply();
    }

    public static int getMinute(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getInt(MINUTE, 0);
    }

    /**
     * Expects one string of comma-separated titles. getListContentNotifiTitle splits it back on
     * ",", so a title that contains a comma comes back as two entries.
     */
    public static void saveListContentNotifiTitle(Activity activity, String strings) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(CONTENT_NOTIFI_TITLE, strings);
        editor.apply();
    }

    public static void saveListContentNotifiText(Activity activity, String strings) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(CONTENT_NOTIFI_TEXT, strings);
        editor.apply();
    }

    /**
     * String.split drops trailing empty pieces but keeps inner ones, so "a,,b," gives [a, "", b].
     * An unset key gives "".split(","), which is a one-element array holding "", not an empty
     * array.
     */
    public static String[] getListContentNotifiTitle(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(CONTENT_NOTIFI_TITLE, "").split(",");
    }

    /**
     * Split the same way as the title list, but the two arrays are independent. Their lengths
     * differ if the two saved strings hold different comma counts.
     */
    public static String[] getListContentNotifiText(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString(CONTENT_NOTIFI_TEXT, "").split(",");
    }

    /**
     * Saved under the literal key version_now, which getPackTransfer reads back with a default of
     * "".
     */
    public static void setPackTransfer(Activity activity, String version) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("version_now", version);
        editor.apply();
    }

    public static String getPackTransfer(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getString("version_now", "");
    }

    /**
     * Stored under CONTROL_TRANSFER_DIALOG and read back by isOpenDialogUpdate, which defaults to
     * false.
     */
    public static void setControlDialogUpdate(Activity activity, boolean isOpen) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(CONTROL_TRANSFER_DIALOG, isOpen);
        editor.apply();
    }

    public static boolean isOpenDialogUpdate(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(CONTROL_TRANSFER_DIALOG, false);
    }

    /**
     * Written with apply; isOpenAds accepts any Context and returns false until this stores true.
     */
    public static void setOpenAds(Activity activity, boolean isOpen) {
        SharedPreferences mSettings = activity.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(IS_OPEN_ADS, isOpen);
        editor.apply();
    }

    public static boolean isOpenAds(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(IS_OPEN_ADS, false);
    }
}
