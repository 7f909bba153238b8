package com.velvatra.ezfiles.ads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;

/**
 * asks the user to allow or refuse personalized ads. The choice is stored in the app preferences
 * and the consent library, reported to analytics, and then passed to F0() when it implements
 * ConsentResultListener.
 */
public class ConsentDialog extends DialogFragment {

    /**
     * when h0() returns null nothing is stored and no analytics event is sent.
     */
    private void recordConsent(boolean agree) {
        Context context = h0();
        if (null == context)
            return;

        AppPrefs.setPersonalizedAds(context, agree);

        GdprConsentHelper.getInstance().setPersonalizedAds(agree);

        String result = agree ? "agree" : "disagree";
        AnalyticsTracker.EventBuilder eb = AnalyticsTracker.getInstance().createEvent("ads", "gdpr_consent");
        eb.putString("result", result);
        eb.send();

        // the same result is also sent as a separate raw event
        AnalyticsTracker.RawEventBuilder rb = AnalyticsTracker.getInstance().createRawEvent("ads_consent_result");
        rb.putString("result", result);
        rb.send();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = a0();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.s(R.string.f1);

        @SuppressLint("ResourceType") View view = LayoutInflater.from(h0()).inflate(com.es.explorer.R.style.Base_V7_Theme_AppCompat_Light, null, false);
        view.findViewById(R.id.learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PartnerListDialog dialog = new PartnerListDialog();
                AndroidUtils.showFragmentDialog(m0(), dialog, "GDPR_PARTNER", true);
            }
        });

        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consent is recorded only when F0() implements ConsentResultListener; otherwise
                // the click just calls z2() and no choice is stored.
                if (F0() instanceof ConsentResultListener) {
                    recordConsent(true);

                    ((ConsentResultListener) F0()).onResult(true);
                }

                z2();
            }
        });

        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (F0() instanceof ConsentResultListener) {
                    recordConsent(false);

                    ((ConsentResultListener) F0()).onResult(false);
                }

                z2();
            }
        });

        builder.u(view);

        // this one flag controls both back-press and outside-touch cancelling. When it is true the
        // dialog can close with neither choice recorded.
        boolean cancelable = E2();

        Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);

        return dialog;
    }

    /**
     * result is true for agree and false for disagree.
     */
    public interface ConsentResultListener {
        void onResult(boolean result);
    }
}
