/*
 * Runs the ad and remote-config startup behind a splash screen. init starts Flurry and, when
 * online, getData fetches Flurry remote config; offline or on a fetch error the app goes straight
 * to MainESFileActivity. Once the config activates, AsyntaskLoadData parses ad ids, per-slot
 * interstitial rules and other settings into PreferUtils and static fields on a worker thread. It
 * then builds the ad helpers on the UI thread, starts a 10-second fallback timer and requests the
 * "start_app" ad. All state is static and shared, so init must run before the load, show and
 * dialog methods.
 */
package com.es.explorer.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.es.explorer.es_ads.BannerAds;
import com.es.explorer.es_ads.IntertialAds;
import com.es.explorer.es_ads.OpenAds;
import com.es.explorer.itf.iBanner;
import com.es.explorer.itf.iIntertial;
import com.es.explorer.model.AdObject;
import com.es.explorer.model.InfoAds;
import com.es.explorer.utils.EsFind;
import com.es.explorer.utils.PreferUtils;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConfigListener;
import com.ironsource.mediationsdk.IronSource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EsLoad {
    /**
     * Log tag used by every Log call here except the notification dump in getIdAds, which uses
     * "MY_LOG".
     */
    public static String MY_TAG = "LOG_ES";

    /**
     * One entry per key of the "inters_ads" config object, in key order; TSAds mutates the entry
     * at the index it is given, so the list must not be reordered between the lookup and the call.
     */
    public static ArrayList<AdObject> listAdObject;

    //condition initFlurry success
    public static boolean initFlurrySuccess = false;

    /**
     * Set in getData and read later by getIdAds, so getIdAds only works after getData has run.
     */
    private static FlurryConfig mFlurryConfig;

    /**
     * A single loading dialog shared across activities; showDialog replaces it and dismissDialog
     * closes it.
     */
    private static Dialog mDialog;

    /**
     * The latest pending dismissal; dismissDialog cancels it before starting a new one.
     */
    private static DismissTask mDismissTask;

    /**
     * Banner listener stored by init and passed to BannerAds in initAds.
     */
    private static iBanner iBanner;

    /**
     * Interstitial listener stored by init and shared by IntertialAds and OpenAds in initAds.
     */
    private static iIntertial iListener;

    /**
     * Activity from init; intentToMain, getIdAds and countDown all read it, so they fail if init
     * was never called.
     */
    private static Activity mActivity;

    //Condition check loadData finish
    public static boolean isLoadedData = false;

    //Condition check loadStartApp
    public static boolean isLoadedStartApp = false;

    //Condition check IronSource is enabled
    public static boolean ironEnable;

    /**
     * IronSource app id from the "mediation" config, passed to loadFullIron by both loadAds
     * overloads when ironEnable is true.
     */
    static String idIronAd;

    /**
     * OpenAds, IntertialAds and BannerAds are created only in AsyntaskLoadData.initAds and stay
     * null before it finishes.
     */
    public static OpenAds openAds;

    public static IntertialAds intertialAds;

    public static BannerAds bannerAds;

    /**
     * Stores the listeners and activity before anything else, because later callbacks reach them
     * only through these static fields.
     */
    public static void init(Activity activity, String idFlurry, iIntertial listener, iBanner adsBanner) {
        // Flurry is started with logging disabled using the given id, before FlurryConfig is used
        // in getData.
        new FlurryAgent.Builder().withLogEnabled(false).build(activity, idFlurry);

        iListener = listener;
        iBanner = adsBanner;
        mActivity = activity;
        // Without a network no config is fetched and no ad helpers are created; the splash hands
        // off to main at once.
        if (EsFind.isNetworkConnected(activity)) {
            getData(activity);
        } else {
            intentToMain();
        }
    }

    /**
     * Chain of calls: fetchConfig, then onFetchSuccess or onFetchNoChange, which call
     * activateConfig, then onActivateComplete, which starts AsyntaskLoadData. The listener is
     * registered before fetchConfig so no callback is missed.
     */
    private static void getData(Activity activity) {
        mFlurryConfig = FlurryConfig.getInstance();
        mFlurryConfig.registerListener(new FlurryConfigListener() {
            @Override
            public void onFetchSuccess() {
                mFlurryConfig.activateConfig();
                Log.d(MY_TAG, "onFetchSuccess");
            }

            @Override
            public void onFetchNoChange() {
                Log.d(MY_TAG, "onFetchNoChange");
                // The cached values still hold the ad config, so they are activated as after a
                // successful fetch.
                mFlurryConfig.activateConfig();
            }

            @Override
            public void onFetchError(boolean b) {
                Log.d(MY_TAG, "onFetchError");
                // On a fetch error the parse and ad setup never run, and the splash goes straight
                // to main.
                EsLoad.intentToMain();
            }

            @Override
            public void onActivateComplete(boolean b) {
                Log.d(MY_TAG, "onActivateComplete");
                try {
                    // Config parsing runs on the thread pool; its onPostExecute brings the ad
                    // setup back to the UI thread.
                    new EsLoad.AsyntaskLoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mFlurryConfig.fetchConfig();
    }

    /**
     * Looks up the first slot named param and lets TSAds decide whether this call counts. If
     * PreferUtils.isOpenAds is set it loads an open-app ad. Otherwise it loads an IronSource
     * interstitial when ironEnable is true, else an admob or fb interstitial chosen by the stored
     * ad type.
     */
    public static void loadAds(Activity activity, String param) {
        try {
            // Does nothing when offline, after either purchase, or when no slots were configured.
            if (!EsFind.isNetworkConnected(activity) || PreferUtils.isPurchaseRemoveAds(activity) || PreferUtils.isPurchaseApp(activity) || listAdObject.size() <= 0)
                return;
            for (int i = 0; i < listAdObject.size(); i++) {
                if (listAdObject.get(i).getParam().equals(param)) {
                    try {
                        // first and next are stored as strings. A parse failure lands in the
                        // NumberFormatException catch, and the break below still ends the search.
                        if (TSAds(Integer.parseInt(listAdObject.get(i).getFirst()), Integer.parseInt(listAdObject.get(i).getNext()), listAdObject.get(i).getCount(), i)) {
                            if (!PreferUtils.isOpenAds(activity)) {
                                if (!ironEnable) {
                                    Log.d(MY_TAG, "load 1");
                                    if (param.equals(listAdObject.get(i).getParam())) {
                                        if (PreferUtils.getTypeAds(activity).equals("admob")) {
                                            Log.d(MY_TAG, "Load Admob");
                                            intertialAds.loadFullAdmob(activity, param, PreferUtils.getIdFullAdmob(activity));
                                        } else if (PreferUtils.getTypeAds(activity).equals("fb")) {
                                            Log.d(MY_TAG, "Load Fan");
                                            intertialAds.loadFullFan(activity, param, PreferUtils.getIdFullFAN(activity));
                                        }
                                    }
                                } else {
                                    if (param.equals(listAdObject.get(i).getParam())) {
                                        Log.d(MY_TAG, "Load Iron");
                                        intertialAds.loadFullIron(activity, param, idIronAd);
                                    }
                                }
                            } else {
                                Log.d(MY_TAG, "load 2");
                                openAds.loadOpenAds(activity, param);
                            }

                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Only the first slot whose name matches is handled, and its counter advances
                    // once per call.
                    break;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads an interstitial with an empty param, with no slot lookup, no counting and no open-ads
     * check; an unknown ad type loads nothing.
     */
    public static void loadAds(Activity activity) {
        try {
            if (EsFind.isNetworkConnected(activity) && !PreferUtils.isPurchaseRemoveAds(activity) && !PreferUtils.isPurchaseApp(activity)) {
                try {
                    if (!ironEnable) {
                        Log.d(MY_TAG, "load 1");
                        if (PreferUtils.getTypeAds(activity).equals("admob")) {
                            Log.d(MY_TAG, "Load Admob");
                            intertialAds.loadFullAdmob(activity, "", PreferUtils.getIdFullAdmob(activity));
                        } else if (PreferUtils.getTypeAds(activity).equals("fb")) {
                            Log.d(MY_TAG, "Load Fan");
                            intertialAds.loadFullFan(activity, "", PreferUtils.getIdFullFAN(activity));
                        }
                    } else {

                        Log.d(MY_TAG, "Load Iron");
                        intertialAds.loadFullIron(activity, "", idIronAd);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every slot named param passes through TSAds, so its counter also advances here. A slot name
     * used with both loadAds and showFullAds therefore moves two steps per event. Ads are tried in
     * a fixed order: admob object, fb object, IronSource, then open ad.
     */
    public static void showFullAds(Activity activity, String param) {
        try {
            if (!EsFind.isNetworkConnected(activity) || PreferUtils.isPurchaseRemoveAds(activity) || PreferUtils.isPurchaseApp(activity) || listAdObject.size() <= 0)
                return;
            for (int i = 0; i < listAdObject.size(); i++) {
                if (listAdObject.get(i).getParam().equals(param)) {
                    if (TSAds(Integer.parseInt(listAdObject.get(i).getFirst()), Integer.parseInt(listAdObject.get(i).getNext()), listAdObject.get(i).getCount(), i)) {
                        // A non-null admob object blocks the other sources even when it is not
                        // loaded yet, so nothing is shown on that call.
                        if (intertialAds.objectLoadAdmob != null) {
                            if (intertialAds.objectLoadAdmob.isLoaded()) {
                                intertialAds.objectLoadAdmob.show();
                                // The reference is cleared after showing, so the next show needs a
                                // fresh loadAds.
                                intertialAds.objectLoadAdmob = null;
                            }
                        } else {
                            if (intertialAds.objectLoadFb != null) {
                                if (intertialAds.objectLoadFb.isAdLoaded()) {
                                    intertialAds.objectLoadFb.show();
                                    intertialAds.objectLoadFb = null;
                                }
                            } else {
                                if (IronSource.isInterstitialReady()) {
                                    IronSource.showInterstitial();
                                } else {
                                    if (openAds.isAdAvailable()) {
                                        openAds.showOpenAds(activity, param);
                                    }
                                }
                            }
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wrapped so a constructor failure is only logged; intertialAds then keeps its previous value,
     * which is null on first use.
     */
    public static void initIntertialAds(iIntertial iListener) {
        try {
            intertialAds = new IntertialAds(iListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initBannerAds(iBanner iBanner) {
        try {
            bannerAds = new BannerAds(iBanner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initOpenAds(iIntertial iListener) {
        try {
            openAds = new OpenAds(iListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mActivity from init, and finishes it so back navigation does not return to the splash.
     */
    public static void intentToMain() {
        mActivity.startActivity(new Intent(mActivity, MainESFileActivity.class));
        mActivity.finish();
    }


    /**
     * The background step is getIdAds only; everything that touches views or ad SDK objects waits
     * for onPostExecute.
     */
    public static class AsyntaskLoadData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            getIdAds(mActivity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Set even when parsing failed, since getIdAds catches its own JSON errors.
            isLoadedData = true;

            initAds();

            // The fallback timer starts before the first ad request, so the splash still leaves
            // after 10 seconds if no ad arrives.
            countDown();

            // Goes through the "start_app" slot counter, so with first "1" this first call is the
            // one that loads.
            loadAds(mActivity, "start_app");


        }

        /**
         * The helpers must exist before loadAds, which dereferences intertialAds and openAds.
         */
        private void initAds() {
            initIntertialAds(iListener);
            initOpenAds(iListener);
            initBannerAds(iBanner);


        }

    }

    /**
     * Reads four config keys in separate try blocks, so a JSON error in one section does not stop
     * the others. The default "false" marks a missing key and skips that section.
     */
    private static void getIdAds(Activity activity) {
        try {
            String config_ads = mFlurryConfig.getString("my_configs_ads", "false");

            Log.d(MY_TAG, "config_ads: " + config_ads);

            if (config_ads.equals("false")) {
                Log.d(MY_TAG, "init Flurry Fail");
            } else {
                JSONObject jsonObject = new JSONObject(config_ads);
                String type_ads = jsonObject.getString("type_ads");
                String idBannerAdmob = jsonObject.getString("id_banner_admob");
                String idFullAdmob = jsonObject.getString("id_full_admob");
                String idOpenAppAdmob = jsonObject.getString("id_open_app");
                String idNativeAdmob = jsonObject.getString("id_native_admob");
                String idRewardAdmob = jsonObject.getString("id_rewarded_admob");
                // start_open_ads is optional; when absent or not a boolean, open ads stay
                // disabled.
                boolean openAds = false;
                try {
                    openAds = jsonObject.getBoolean("start_open_ads");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String idBannerFb = jsonObject.getString("id_banner_fb");
                String idFullFb = jsonObject.getString("id_full_fb");
                String idNativeFb = jsonObject.getString("id_native_fb");
                String idNativeBannerFb = jsonObject.getString("id_native_banner_fb");

                // All required ad keys are read before the first write, so a single missing key
                // leaves every stored ad id unchanged.
                PreferUtils.setTypeAds(activity, type_ads);
                PreferUtils.setIdOpenAppAdmob(activity, idOpenAppAdmob);
                PreferUtils.setIdFullAdmob(activity, idFullAdmob);
                PreferUtils.setIdBannerAdmob(activity, idBannerAdmob);
                PreferUtils.setIdNativeAdmob(activity, idNativeAdmob);
                PreferUtils.setIdRewardedAdmob(activity, idRewardAdmob);
                PreferUtils.setOpenAds(activity, openAds);
                PreferUtils.setIdFullFAN(activity, idFullFb);
                PreferUtils.setIdBannerFAN(activity, idBannerFb);
                PreferUtils.setIdNativeFAN(activity, idNativeFb);
                PreferUtils.setIdNativeBannerFAN(activity, idNativeBannerFb);

                //get data list ads
                String dataTotal = mFlurryConfig.getString("fas", "false");
                if (!dataTotal.equals("false")) {
                    JSONObject jSonAds = new JSONObject(base64Decode(dataTotal));
                    JSONObject intersAds = jSonAds.getJSONObject("inters_ads");

                    JSONObject mediation = jSonAds.getJSONObject("mediation");
                    // Both the enable flag and the appid must be present, or the JSONException
                    // skips the slot list as well.
                    ironEnable = mediation.getBoolean("enable");
                    idIronAd = mediation.getString("appid");
                    PreferUtils.setIdIron(activity, idIronAd);
                    PreferUtils.setOpenIron(activity, ironEnable);

                    Log.d(MY_TAG, "listAdObject: " + ironEnable + ": " + idIronAd);

                    Log.d(MY_TAG, "intersAds: " + intersAds.names());

                    // A new list replaces the old one, but only when "fas" exists; otherwise the
                    // previous list or null stays in place.
                    listAdObject = new ArrayList<>();
                    for (int i = 0; i < Objects.requireNonNull(intersAds.names()).length(); i++) {
                        JSONObject objectAds = intersAds.getJSONObject(Objects.requireNonNull(intersAds.names()).get(i).toString());
                        String param = Objects.requireNonNull(intersAds.names()).get(i).toString();
                        String first = objectAds.getString("first");
                        String next = objectAds.getString("next");

                        JSONArray array_infoAds = objectAds.getJSONArray("ads");
                        // Only the first element of each slot's "ads" array is used; an empty
                        // array throws and aborts the whole list.
                        JSONObject Json_infoAds = array_infoAds.getJSONObject(0);
                        InfoAds infoAds = new InfoAds(Json_infoAds.getString("type"), Json_infoAds.getString("id"));

                        // Counters start at 1, so first "1" fires on the first call and first "3"
                        // on the third.
                        AdObject adObject = new AdObject(param, first, next, infoAds, 1);
                        listAdObject.add(adObject);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(MY_TAG, "Get Info Ads Exception: " + e.getMessage());
        }

        try {
            // Stored as the raw string without parsing; only presence is checked.
            String more_app = mFlurryConfig.getString("more_app", "false");
            Log.d(MY_TAG, more_app);

            if (!more_app.equals("false")) {
                PreferUtils.setDataMoreApp(activity, more_app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Expects hour, minute and is_show as strings, plus a notifi_content array of
            // title/text pairs.
            String notifiContent = mFlurryConfig.getString("config_notifi", "false");


            if (!notifiContent.equals("false")) {
                JSONObject jsonObjectNotifi = new JSONObject(notifiContent);
                int hour = Integer.parseInt(jsonObjectNotifi.getString("hour"));
                int minute = Integer.parseInt(jsonObjectNotifi.getString("minute"));
                // Boolean.parseBoolean yields false for anything but "true", ignoring case, so a
                // bad value disables the notification without throwing.
                boolean isOpenNotifi = Boolean.parseBoolean(jsonObjectNotifi.getString("is_show"));

                PreferUtils.setHour(activity, hour);
                PreferUtils.setMinute(activity, minute);
                PreferUtils.setOpenNotifi(activity, isOpenNotifi);
                Log.e(MY_TAG, "Hour: " + hour + " minute " + minute + " isOpenNotifi " + isOpenNotifi);

                JSONArray listContentNotifi = jsonObjectNotifi.getJSONArray("notifi_content");
                int sizeContentNotifi = listContentNotifi.length();
                PreferUtils.setSizeListContentNotifi(activity, sizeContentNotifi);

                StringBuilder stringBuilderTitle = new StringBuilder();
                StringBuilder stringBuilderText = new StringBuilder();

                // Titles and texts are joined with a comma after each item; entries "A" and "B"
                // become "A,B,", stored alongside their count.
                for (int i = 0; i < sizeContentNotifi; i++) {
                    JSONObject content = listContentNotifi.getJSONObject(i);
                    String contentTitle = content.getString("content_title");
                    String contentText = content.getString("content_text");

                    stringBuilderTitle.append(contentTitle);
                    stringBuilderTitle.append(",");
                    stringBuilderText.append(contentText);
                    stringBuilderText.append(",");

                }
                Log.e("MY_LOG", stringBuilderTitle.toString() + " " + stringBuilderText.toString());
                PreferUtils.saveListContentNotifiTitle(activity, stringBuilderTitle.toString());
                PreferUtils.saveListContentNotifiText(activity, stringBuilderText.toString());
            } else {
                Log.d(MY_TAG, "No param config_notifi");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(MY_TAG, "config notifi exception: " + e.getMessage());
        }

        try {
            // transfer_app needs both pack_transfer and isOpen, or neither is stored.
            String jsonVersion = mFlurryConfig.getString("transfer_app", "false");
            if (!jsonVersion.equals("false")) {
                JSONObject js = new JSONObject(jsonVersion);
                String pack_transfer = js.getString("pack_transfer");
                boolean isOpen = js.getBoolean("isOpen");

                PreferUtils.setControlDialogUpdate(activity, isOpen);
                PreferUtils.setPackTransfer(activity, pack_transfer);

                Log.e(MY_TAG, "pack transfer:  " + pack_transfer + " " + isOpen);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(MY_TAG, "get json version " + e.getMessage());

        }


    }

    /**
     * Flag 0 is Base64.DEFAULT. Input that is not valid Base64 throws IllegalArgumentException
     * from Base64.decode, and the UTF-8 fallback returns "".
     */
    public static String base64Decode(String stringBase64) {
        byte[] decodedBytes = Base64.decode(stringBase64, 0);
        String decodeStr = "";
        try {
            decodeStr = new String(decodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodeStr;

    }

    /**
     * Skips offline, purchased or finishing cases. Builds the view in code: a rounded grey panel
     * with a centred spinner and an "Ads Loading..." label below it.
     */
    public static void showDialog(Activity activity) {
        try {
            if (!EsFind.isNetworkConnected(activity) || PreferUtils.isPurchaseApp(activity) || PreferUtils.isPurchaseRemoveAds(activity) || activity == null || activity.isFinishing())
                return;
            // A dialog already showing for the same activity is kept. Otherwise the old one is torn down and a
            // new one is built for the given activity.
            if (mDialog != null) {
                // The same activity with a visible dialog keeps it, so repeated calls do not stack
                // dialogs.
                if (mDialog.isShowing() && activity.equals(mDialog.getOwnerActivity())) {
                    return;
                }
                mDialog.cancel();
                mDialog.dismiss();
                mDialog = null;
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            mDialog = new Dialog(activity);
            mDialog.setOwnerActivity(activity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout rltContent = new RelativeLayout(activity);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor("#EFF0F1"));
            gd.setCornerRadius(10);
            gd.setStroke(2, Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rltContent.setBackground(gd);
            }

            mDialog.setContentView(rltContent);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            lp.copyFrom(mDialog.getWindow().getAttributes());
            // Size is 97% by 93% of the display; 1080 by 2340 pixels gives 1047 by 2176 after int
            // truncation.
            lp.width = (int) (displayMetrics.widthPixels * 0.97);
            lp.height = (int) (displayMetrics.heightPixels * 0.93);
            mDialog.getWindow().setAttributes(lp);

            // A transparent window background lets the panel's rounded corners show instead of the
            // default frame.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            mDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.97), (int) (displayMetrics.heightPixels * 0.93));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, 150);
            // -1 is RelativeLayout.TRUE for a rule that takes no anchor.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            ProgressBar progressBar = new ProgressBar(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // An id is required so the label can use the BELOW rule against the spinner.
                progressBar.setId(View.generateViewId());
            } else {
                progressBar.setId(ViewCompat.generateViewId());
            }
            progressBar.setLayoutParams(params);

            rltContent.addView(progressBar);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            params1.addRule(RelativeLayout.BELOW, progressBar.getId());

            TextView txtDes = new TextView(activity);
            txtDes.setText("Ads Loading...");
            txtDes.setLayoutParams(params1);

            rltContent.addView(txtDes);

            mDialog.setCanceledOnTouchOutside(false);
            // The user cannot close it by back or outside touch; only dismissDialog does.
            mDialog.setCancelable(false);
            // Posted to the UI thread so a caller on another thread can still show the dialog.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissal goes through an empty AsyncTask so dismiss runs in onPostExecute on the UI thread.
     * A pending task is cancelled first, so only the latest request acts.
     */
    public static void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            if (mDismissTask != null) {
                if (!mDismissTask.isCancelled()) {
                    mDismissTask.cancel(true);
                }
                mDismissTask = null;
            }
            mDismissTask = new DismissTask();
            mDismissTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class DismissTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void[] objects) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Rechecked because the dialog may have been replaced or closed since
                // dismissDialog ran.
                if (mDialog != null && mDialog.isShowing()) {
                    Log.d(MY_TAG, "DissmissDialog");
                    mDialog.dismiss();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Advances the counter of ad slot i; true when count reaches first, then every next-th call after it.
    public static boolean TSAds(int first, int next, int count, int i) {

        // The counter always advances by one. With first 2 and next 3, counts 1 to 8 give false,
        // true, false, false, true, false, false, true. A next of 0 throws ArithmeticException
        // once count passes first.
        boolean boo = false;
        if (count < first) {
            Log.d(MY_TAG, "Count:: count < first");
            listAdObject.get(i).setCount(count + 1);
            boo = false;
        } else if (count == first) {
            Log.d(MY_TAG, "Count:: count == first");

            listAdObject.get(i).setCount(count + 1);
            boo = true;
        } else if (count > first) {
            Log.d(MY_TAG, "Count:: count > first");
            if ((count - first) % next == 0) {
                Log.d(MY_TAG, "Count:: count - first  % next == 0");
                listAdObject.get(i).setCount(count + 1);
                boo = true;
            } else {
                Log.d(MY_TAG, "Count:: count - first  % next != 0");
                listAdObject.get(i).setCount(count + 1);
                boo = false;
            }
        }

        return boo;
    }

    /**
     * The ten ticks only log; the decision is made in onFinish.
     */
    private static void countDown() {
        new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
                Log.d(MY_TAG, "count down: " + l / 1000);
            }

            @Override
            public void onFinish() {
                Log.d(MY_TAG, mActivity.getLocalClassName());
                // Leaves only if isLoadedStartApp is still false and mActivity is still the class
                // named SplashActivity, so it does nothing once another screen has taken over.
                if (!isLoadedStartApp && mActivity.getClass().getSimpleName().equals("SplashActivity")){
                    intentToMain();
                }

            }
        }.start();
    }
}
