/*
 * Main settings screen built from R.xml.j. onCreatePreferences wires the about entry to open
 * SettingsFragment2 through a fragment transaction, and the payment and defaults entries to start
 * activities. It also hides preferences based on SDK level or whether an su binary exists.
 * updatePreferenceStates shows or hides the payment and night mode entries based on RemoteConfig
 * and UserTrialState, and refreshPreferences sets list summaries for one key or for "ALL". The
 * change listener is registered only between onResume and onPause. A change can apply night mode
 * and recreate the activity, enable or disable the USB attach activity, show a root mode notice,
 * or broadcast a size unit change.
 */
package com.velvatra.ezfiles.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.activity.DefaultsESFileSettingsActivity;
import com.velvatra.ezfiles.activity.PaymentESFileActivity;
import com.velvatra.ezfiles.activity.UsbAttESFileachActivity;
import com.velvatra.ezfiles.dialog.ConfirmDialog;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.user.UserTrialState;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.RootShellUtils;
import com.velvatra.ezfiles.util.UiHelper;

public class SettingsFragment3 extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The payment entries are hidden only when the feature is neither locked nor in trial. Night
     * mode is also hidden there, but the check at the end sets it again, so its final visibility
     * depends only on isTrialActive.
     */
    private void updatePreferenceStates() {
        Preference paymentScreenPreference = findPreference("settings_payment");
        Preference paymentScreen = findPreference("payment_screen");
        Preference nightMode = findPreference("night_mode");

        if (!RemoteConfig.getInstance().isFeatureLocked() && !RemoteConfig.getInstance().isFreeTrialEnabled()) {
            paymentScreenPreference.setVisible(false);
            paymentScreen.setVisible(false);
            nightMode.setVisible(false);
        } else {
            if (UserTrialState.isTrialActive() && getContext() != null) {
                // A limited trial gets a fixed title. Otherwise the title is formatted with the
                // user token.
                if (UserTrialState.isLimited()) {
                    paymentScreen.setTitle(R.string.ug);
                } else {
                    paymentScreen.setTitle(getString(R.string.rk, UserTrialState.getUserToken(getContext())));
                }
            }
        }
        if (UserTrialState.isTrialActive()) {
            nightMode.setVisible(true);
        } else {
            nightMode.setVisible(false);
        }
    }

    /**
     * A "%s" summary makes the ListPreference fill in its currently selected entry text.
     */
    private void setSummaryFormat(String key) {
        ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference(key);
        listPreference.setSummary("%s");
    }

    private void updateStorageThresholdSummary() {
        // A threshold above 100 shows the selected entry. Any value of 100 or less, for example
        // 90, shows a fixed string instead.
        if (AppPrefs.getStorageFullThreshold(getContext()) > 100) {
            setSummaryFormat("storage_full_threshold");
        } else {
            ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference("storage_full_threshold");
            listPreference.setSummary(getString(R.string.u1));
        }
    }

    /**
     * "ALL" refreshes all three summaries. A key that matches none of these does nothing.
     */
    private void refreshPreferences(String key) {
        if (key.equals("storage_full_threshold")
                || key.equals("ALL")) {
            updateStorageThresholdSummary();
        }

        if (key.equals("file_size_unit")
                || key.equals("ALL")) {
            setSummaryFormat("file_size_unit");
        }
        if (key.equals("night_mode")
                || key.equals("ALL")) {
            setSummaryFormat("night_mode");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.j, rootKey);

        Preference about = findPreference("about_screen");
        // If the package lookup fails, the version stays empty and is still formatted into the
        // summary.
        String version = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nse) {
            //Ignore
        }
        about.setSummary(getString(R.string.ux, version));

        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                FragmentManager fm = getFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();
                // Replaces the container with SettingsFragment2 and pushes the transaction under
                // the preference key, so Back returns to this screen.
                ft.replace(R.id.fragment_container, new SettingsFragment2(), preference.getKey());
                ft.addToBackStack(preference.getKey());
                ft.commit();

                return true;
            }
        });

        Preference payment = findPreference("payment_screen");
        if (payment != null) {
            payment.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returns false when detached, so the click is not treated as handled.
                    if (getActivity() == null) {
                        return false;
                    }
                    Intent intent = new Intent(getActivity(), PaymentESFileActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        Preference defaultsScreen = findPreference("defaults_screen");
        if (defaultsScreen != null) {
            defaultsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() == null) {
                        return false;
                    }
                    Intent intent = new Intent(getActivity(), DefaultsESFileSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // file_size_unit is shown only from SDK 26 up.
        if (!SdkVersions.isSdkAtLeast26()) {
            Preference preference = findPreference("file_size_unit");
            preference.setVisible(false);
        }


        Preference addToFavoriteMenu = findPreference("show_add_to_favorite");
        // Hidden unconditionally.
        addToFavoriteMenu.setVisible(false);

        Preference root = findPreference("root_access_mode");

        // The root mode option is shown only when an su binary is found.
        boolean hasSuProgram = RootShellUtils.hasSuBinary();

        if (!hasSuProgram) {
            root.setVisible(false);
        } else {
            root.setVisible(true);
        }

        if (!SdkVersions.isSdkAtLeast16Gate1()) {
            Preference useInternalVideoPlayer = findPreference("use_internal_video_player");
            useInternalVideoPlayer.setVisible(false);
        }

        // Sets the initial states; onResume runs this again each time the screen returns.
        updatePreferenceStates();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Summaries are updated first, then the key's side effect runs.
        refreshPreferences(key);


        if ("night_mode".equals(key)) {
            UiHelper.warmUpWebView(getActivity());
            // Applies the night mode saved in prefs, tells other screens through a broadcast, and
            // recreates the activity so the new theme takes effect.
            AppCompatDelegate.setDefaultNightMode(AppPrefs.getDefaultNightMode(getContext()));
            LocalBroadcastHelper.getInstance().sendAction("local.intent.action.THEME_CHANGED");
            getActivity().recreate();
        } else if ("detect_usb_attached".equals(key)) {
            boolean enable = AppPrefs.isUsbDetectionEnabled(getContext());

            // Enables or disables the USB attach activity component to match the preference.
            AndroidUtils.setComponentEnabled(getContext(), UsbAttESFileachActivity.class, enable);

        } else if ("root_access_mode".equals(key)) {
            // The notice appears only when root mode is turned on; turning it off shows nothing.
            if (AppPrefs.isRootAccessMode(getContext())) {
                if (getFragmentManager() != null) {
                    DialogFragment fragment = ConfirmDialog.newInstance(R.string.t2,
                            R.string.t3,
                            android.R.string.ok, 0, true);
                    fragment.show(getFragmentManager(), "dialog");
                }
            }
        } else if ("file_size_unit".equals(key)) {
            LocalBroadcastHelper.getInstance().sendAction("local.intent.action.FILE_SIZE_UNIT_CHANGED");
        }
    }

    @Override
    public void onPause() {
        // Unregistered while paused, so changes made elsewhere do not trigger side effects here.
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes states and all summaries before registering again, so changes made while
        // paused show up.
        updatePreferenceStates();
        refreshPreferences("ALL");
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Both are hidden again on every resume.
        findPreference("show_drawer_always").setVisible(false);
        findPreference("show_history").setVisible(false);

        // The title is set only when the AppCompat activity has a support action bar.
        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            (((AppCompatActivity)getActivity()).getSupportActionBar()).setTitle(R.string.ns);
        }
    }

}
