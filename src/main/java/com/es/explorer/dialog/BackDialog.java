/*
 * Confirms leaving the app: "No" dismisses the dialog, while "Yes" finishes the activity and ends
 * the process. While neither purchase is recorded, the dialog also shows a native ad, either the
 * shared admob view held by ESNativeAM or one inflated through ESNativeFan. The layout must be set
 * in onCreate before initView looks up its views.
 */
package com.es.explorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.es.explorer.es_ads.es_natives.ESNativeAM;
import com.es.explorer.es_ads.es_natives.ESNativeFan;
import com.es.explorer.utils.EsFind;
import com.es.explorer.utils.PreferUtils;

public class BackDialog extends Dialog implements View.OnClickListener {

    /**
     * Expected to be an Activity: when ads are allowed, initView casts it, and a plain Context
     * would throw there.
     */
    private Context mContext;
    private RelativeLayout  rlNative;
    private Button btnYes, btnNo;

    public BackDialog( Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EsFind.getIdLayout(mContext, "dialog_back_app"));
        // Must run after setContentView, because its findViewById lookups search the layout set
        // just above.
        initView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable exists only from API 21, so older devices keep the default
            // window background.
            getWindow().setBackgroundDrawable(mContext.getDrawable(EsFind.getIdColor(mContext, "transparent_color")));
        }
    }

    private void initView() {
        rlNative = findViewById(EsFind.findViewId(mContext, "native_ads"));
        btnYes = findViewById(EsFind.findViewId(mContext, "btn_yes"));
        btnNo = findViewById(EsFind.findViewId(mContext, "btn_no"));
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        // Ads are shown only while neither purchase is recorded.
        if (!PreferUtils.isPurchaseRemoveAds(mContext) && !PreferUtils.isPurchaseApp(mContext)) {
            if (PreferUtils.getTypeAds((Activity) mContext).equals("admob")) {
                if (ESNativeAM.adViewExitApp != null) {
                    try {
                        // A View can have only one parent, and the shared ad view may still sit in
                        // an earlier dialog's container; without detaching it, addView throws
                        // IllegalStateException.
                        if (ESNativeAM.adViewExitApp.getParent() != null) {
                            ((ViewGroup) ESNativeAM.adViewExitApp.getParent()).removeView(ESNativeAM.adViewExitApp);
                        }
                        rlNative.addView(ESNativeAM.adViewExitApp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Any ad type other than "admob" takes this branch: the container is hidden and
                // the other network's static ad is inflated against this dialog.
                rlNative.setVisibility(View.GONE);
                ESNativeFan.inflateAd(ESNativeFan.nativeAd, (Activity) mContext, this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnNo) {
            dismiss();
        } else if (v == btnYes) {
            try {
                ((Activity) mContext).finishAffinity();
                ((Activity) mContext).finish();
                // finishAffinity also closes activities below this one in the task with the same
                // affinity, then System.exit(0) ends the process.
                System.exit(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
