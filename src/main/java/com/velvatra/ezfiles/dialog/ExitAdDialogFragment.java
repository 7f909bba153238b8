/*
 * Shows a prompt before the app exits, with a cancel button, an exit button and a native ad view
 * borrowed from the main activity. readArguments replaces the default delay with a minimum time
 * from RemoteConfig. createDialogForLayout then builds the inner dialog, using a full-screen light
 * layout or a sized dark layout depending on the adaptive flag and the remote ad style. For that
 * delay after opening, the dialog ignores back presses and keeps the back hint half-faded. Exiting
 * sends an analytics event and finishes the host activity, and the fragment dismisses itself
 * whenever it stops.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.user.RemoteConfig;

public class ExitAdDialogFragment extends AdaptiveDialogFragment {
    /**
     * Style codes read from RemoteConfig. Both count as theme styles in isThemeStyle, and
     * THEME_LIGHT also hides both buttons in setupViews.
     */
    public static int THEME_NONE = 0;
    public static int THEME_LIGHT = 1;
    /**
     * This is a fallback only, because readArguments overwrites it. The same value gates back
     * presses and times the back-hint fade-in.
     */
    private long exitDelayMs = 1000;

    @Override
    public void readArguments() {
        super.readArguments();
        exitDelayMs = RemoteConfig.getInstance().getExitAppMinTime();
    }

    @Override
    public Dialog createDialogForLayout(boolean adaptive) {
        int style = RemoteConfig.getInstance().getExitAppAdsStyle();
        Dialog dialog = null;
        // A nonzero theme makes the inner dialog's lightTheme true. For example, adaptive with
        // style 1 gives the light full-screen layout. Non-adaptive with style 1 gives the dark
        // sized layout, but styleId still hides both buttons.
        if(adaptive && isThemeStyle(style)){
            dialog = new ExitAdDialog(getContext(), com.explorer.filemanager.file.explorer.ex.R.style.fh, style);
        }else{
            dialog = new ExitAdDialog(getContext(), 0, style);
        }
        return dialog;
    }

    private boolean isThemeStyle(int style) {
        return style == THEME_NONE||style == THEME_LIGHT;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing on stop keeps the exit prompt from lingering after the app leaves the
        // foreground. The state-loss variant is used because onStop may run after the state has
        // been saved.
        dismissAllowingStateLoss();
    }

    /**
     * Does nothing when the fragment is detached, because both the event and the finish need the
     * host activity.
     */
    private void exitApp(){
        if (getActivity() != null) {
            AnalyticsTracker.EventBuilder eventBuilder = AnalyticsTracker.getInstance().createEvent("general", "double_back_exit");
            eventBuilder.putString("from", "ExitAdsDialog");
            eventBuilder.send();
            getActivity().finish();
        }
    }
    /**
     * Non-static so that it can read exitDelayMs and call the fragment's exitApp and
     * dismissAllowingStateLoss.
     */
    private class ExitAdDialog extends Dialog {
        private boolean lightTheme;
        private View backButtonDesc;
        private CoordinatorLayout adContainer;
        private long openTime;
        private FrameLayout frameLayout;
        private int styleId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because window features cannot be requested once
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            frameLayout = new FrameLayout(getContext());
            if(lightTheme){
                getLayoutInflater().inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_exit_ad_light, frameLayout);
            }else {
                getLayoutInflater().inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_exit_ad_dark, frameLayout);
            }
            // setupViews runs on the inflated FrameLayout first, so that backButtonDesc exists
            // before the delayed fade-in below is posted.
            setupViews(frameLayout);
            setContentView(frameLayout);
            getWindow().setGravity(Gravity.CENTER);
            if(lightTheme) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }else {
                DialogSizer.applySize(getContext(), getWindow());
            }
            openTime = System.currentTimeMillis();
            // backButtonDesc starts at alpha 0.5 in setupViews and turns fully opaque once
            // exitDelayMs has passed, around when back presses start being accepted.
            backButtonDesc.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backButtonDesc.setAlpha(1);
                }
            },exitDelayMs);
        }

        private void setupViews(View container) {
            View cancelButton = container.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            View finishButton = container.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.finish);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the fragment's dismissal, not the dialog's, so the DialogFragment is
                    // removed as well before the activity finishes.
                    dismissAllowingStateLoss();
                    exitApp();
                }
            });
            // When styleId is THEME_LIGHT, both buttons are hidden. When the layout is dark, only
            // cancel is hidden. The light layout with style THEME_NONE shows both buttons.
            if(styleId == THEME_LIGHT){
                cancelButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
            }else if(!lightTheme){
                cancelButton.setVisibility(View.INVISIBLE);
            }
            backButtonDesc = container.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.back_button_desc);
            backButtonDesc.setAlpha(0.5f);
            adContainer = container.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.ad_container);
            View nativeAd = null;
            if(getOwnerActivity() instanceof MainESFileActivity){
                nativeAd = ((MainESFileActivity)getOwnerActivity()).getNativeAdView();
            }
            if(nativeAd != null){
                // A View can have only one parent, and addView throws if it still has one, so the
                // shared ad view is detached from wherever it was shown before.
                if(nativeAd.getParent() != null && nativeAd.getParent() instanceof ViewGroup){
                    ((ViewGroup) nativeAd.getParent()).removeView(nativeAd);
                }
                CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nativeAd.setLayoutParams(layoutParams);
                adContainer.addView(nativeAd);
            }
        }

        @Override
        public void onBackPressed(){
            // Back presses are ignored until the exit delay has passed
            long uptime = System.currentTimeMillis();
            if(uptime < openTime+exitDelayMs){
                return;
            }
            // After the delay, back cancels the dialog and also finishes the activity, so it exits
            // the app rather than just closing the prompt.
            super.onBackPressed();
            exitApp();
        }

        private ExitAdDialog(@NonNull Context context,  int theme,int style) {
            super(context, theme);
            if(theme != 0){
                lightTheme = true;
            }else {
                lightTheme = false;
            }
            styleId = style;
        }
    }
}
