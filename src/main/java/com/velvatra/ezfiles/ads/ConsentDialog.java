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
 * and the consent library, reported to analytics, and then passed to getTargetFragment() when it implements
 * ConsentResultListener.
 */
public class ConsentDialog extends DialogFragment {

    /**
     * when getContext() returns null nothing is stored and no analytics event is sent.
     */
    private void recordConsent(boolean agree) {
        Context context = getContext();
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
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.f1);

        @SuppressLint("ResourceType") View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_consent, null, false);
        view.findViewById(R.id.learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PartnerListDialog dialog = new PartnerListDialog();
                AndroidUtils.showFragmentDialog(getParentFragmentManager(), dialog, "GDPR_PARTNER", true);
            }
        });

        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consent is recorded only when getTargetFragment() implements ConsentResultListener; otherwise
                // the click just calls dismissAllowingStateLoss() and no choice is stored.
                if (getTargetFragment() instanceof ConsentResultListener) {
                    recordConsent(true);

                    ((ConsentResultListener) getTargetFragment()).onResult(true);
                }

                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getTargetFragment() instanceof ConsentResultListener) {
                    recordConsent(false);

                    ((ConsentResultListener) getTargetFragment()).onResult(false);
                }

                dismissAllowingStateLoss();
            }
        });

        builder.setView(view);

        // this one flag controls both back-press and outside-touch cancelling. When it is true the
        // dialog can close with neither choice recorded.
        boolean cancelable = isCancelable();

        Dialog dialog = builder.create();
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
