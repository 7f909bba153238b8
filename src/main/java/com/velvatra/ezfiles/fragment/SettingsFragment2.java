/*
 * Builds the settings screen from a preference resource and wires click handlers for the version,
 * consent and open-source license entries. Whether the consent, diagnostics and debug entries show
 * depends on remote configuration, consent state and stored preferences. Tapping the version entry
 * quickly and repeatedly reveals the debug option and, after more taps, emails a plain-text device
 * and storage report built from Build fields, storage paths, volumes and mount tables. While
 * resumed, the fragment listens for shared preference changes, so toggling usage diagnostics turns
 * analytics collection and the reporter on or off.
 */
package com.velvatra.ezfiles.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.ads.ConsentDialog;
import com.velvatra.ezfiles.ads.GdprConsentHelper;
import com.velvatra.ezfiles.oss.OssLicenseActivity;
import com.velvatra.ezfiles.storage.StorageVolumeBase;
import com.velvatra.ezfiles.storage.StorageVolumes;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

public class SettingsFragment2 extends PreferenceFragmentCompat implements
        ConsentDialog.ConsentResultListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Time of the previous version tap; it starts at 0, so the first tap never counts as quick.
     */
    private long lastClickTime;
    /**
     * Number of consecutive quick version taps; it resets to 0 after a gap of 2000 ms or more.
     */
    private int clickCount;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.k, rootKey);

        Preference p = findPreference("app_version");
        // Stays empty if the package lookup fails, so the summary can still be formatted.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        p.setSummary(getString(R.string.ux, version));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Repeated quick taps reveal the debug option and send the storage report
                if (lastClickTime + 2000 > System.currentTimeMillis()) {
                    // The first tap sets the count to 0 and each further tap within 2000 ms adds
                    // 1. The 5th quick tap reaches 4 and shows the debug option. The 10th reaches
                    // 9, sends the report and drops the count to -10, so 19 more quick taps are
                    // needed before the report is sent again.
                    ++clickCount;

                    if (clickCount > 8) {
                        sendReportByEmail();
                        clickCount = -10;
                    }

                    if (clickCount > 3) {
                        setDebugPreferenceVisible(true);
                    }

                } else {
                    clickCount = 0;
                }

                // Updated on every tap, so the 2000 ms window is measured from the previous tap,
                // not from the first one.
                lastClickTime = System.currentTimeMillis();
                return true;
            }
        });

        p = findPreference("gdpr_consent");

        // The consent entry is hidden only when consent is not needed and ads settings are off
        // remotely; either condition alone shows it.
        if (!GdprConsentHelper.getInstance().isConsentNeeded()
                && !RemoteConfig.getInstance().isAdsSettingsEnabled()) {
            p.setVisible(false);
        } else {
            p.setVisible(true);
        }

        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                // Does nothing without a host activity, since the dialog needs a fragment manager.
                if (activity == null || getParentFragmentManager() == null) {
                    return false;
                }

                ConsentDialog consentDialog = new ConsentDialog();
                // The dialog targets this fragment, which implements its result listener.
                consentDialog.setTargetFragment(SettingsFragment2.this, 0);
                consentDialog.setCancelable(true);
                AndroidUtils.showFragmentDialog(getParentFragmentManager(), consentDialog, "GDPR", true);
                return true;
            }
        });

        p = findPreference("usage_diagnostics");

        // The diagnostics toggle shows only when remote configuration enables it.
        if (!RemoteConfig.getInstance().isDiagnosticsSettingsEnabled()) {
            p.setVisible(false);
        } else {
            p.setVisible(true);
        }

        p = findPreference("open_source_licenses");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() == null || getParentFragmentManager() == null) {
                    return false;
                }

                Intent intent = new Intent(getActivity(), OssLicenseActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // The debug option starts visible if debug mode is already stored; otherwise it stays
        // hidden until the tap sequence on the version entry.
        if (AppPrefs.isDebugMode(getContext())) {
            setDebugPreferenceVisible(true);
        } else {
            setDebugPreferenceVisible(false);
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to email apps, and the report goes in
     * the message body.
     */
    private void sendReportByEmail() {
        String Email_IntentText = buildDeviceReport();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "STORAGE INFORMATION");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Email_IntentText);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Does nothing if the screen has no debug preference.
     */
    private void setDebugPreferenceVisible(boolean visible) {
        Preference p = findPreference("user_debug_mode");
        if (p != null) {
            if (visible) {
                p.setVisible(true);
            } else {
                p.setVisible(false);
            }
        }
    }

    /**
     * Assembles the report section by section. The /mnt, storage volume, external files dir and
     * SECONDARY_STORAGE sections appear only on the API levels their checks allow, and a file that
     * cannot be read puts its error message in place of its contents.
     */
    private String buildDeviceReport() {
        int ver = Build.VERSION.SDK_INT;
        StringBuffer buff = new StringBuffer();

        buff.append("----Device----\n");
        buff.append("BRAND : " + Build.BRAND + "\n");
        buff.append("MODEL : " + Build.MODEL + "\n");
        buff.append("DEVICE : " + Build.DEVICE + "\n");
        buff.append("VERSION : " + ver + "\n");

        String appVersion = "";
        try {
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        buff.append("APP VERSION : " + appVersion + "\n");
        buff.append("\n----MainStorage----\n");

        File path = Environment.getExternalStorageDirectory();
        appendPathInfo(buff, path);
        buff.append("Total Space : " + path.getTotalSpace());

        buff.append("\n----Storages----\n");

        // The primary emulated path and each entry under /storage are described with
        // appendPathInfo; a null listing adds nothing.
        path = new File("/storage/emulated/0");
        appendPathInfo(buff, path);

        File storagePath = new File("/storage");
        File[] files = storagePath.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f != null) {
                    appendPathInfo(buff, f);
                }
            }
        }

        // /mnt is listed only below API 21.
        if (ver < 21) {
            File mountPath = new File("/mnt");
            files = mountPath.listFiles();
            {
                if (files != null) {
                    for (File f : files) {
                        if (f != null) {
                            appendPathInfo(buff, f);
                        }
                    }
                }
            }
        }

        if (ver >= 23) {
            buff.append("\n----Storage Volumes----\n");

            StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);

            // On API 23 and above, each volume's label, state, ids, path and primary, removable
            // and uuid flags are listed.
            List<StorageVolumeBase> volumes = StorageVolumes.getVolumes(sm);

            for (StorageVolumeBase volume : volumes) {
                buff.append("VOLUME STRING:" + volume.toString() + "\n");
                buff.append("VOLUME DESC:" + volume.getLabel(getContext()) + "\n");
                buff.append("VOLUME STATE:" + volume.getState() + "\n");
                buff.append("VOLUME ID:" + volume.getId() + "\n");
                buff.append("VOLUME PATH:" + volume.getPath() + "\n");
                buff.append("DISK FLAGS:" + volume.getVolumeId(sm) + "\n");

                buff.append("VOLUME INFO: primary=" +
                        volume.isPrimary() + ",removable=" +
                        volume.isRemovable() + ",uuid=" +
                        volume.getUuid() + "\n\n");
            }

        }

        if (ver >= 19) {
            buff.append("\n----ExternalFilesDirs----\n");
            // A null entry, which the platform returns for storage that is not currently
            // available, is written as "null" so the list keeps its order.
            File[] mediaPaths = getContext().getExternalFilesDirs(null);
            if (mediaPaths != null) {
                for (File f : mediaPaths) {
                    if (f == null) {
                        buff.append("null\n");
                        continue;
                    }

                    appendPathInfo(buff, f);
                }
            }
        }

        if (ver >= 18) {
            buff.append("\n----Environment----\n");
            buff.append("SECONDARY_STORAGE:" + System.getenv("SECONDARY_STORAGE") + "\n");
        }

        buff.append("\n----Mounts----\n");

        try {
            // Each line of the mount table is copied as it is; if the file is missing or
            // unreadable, the exception message is recorded instead.
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                buff.append(scanner.nextLine() + "\n");
            }
            scanner.close();
        } catch (IOException e) {
            buff.append(e.getMessage() + "\n");
        }

        buff.append("\n----vold.fstab----\n");

        try {
            // Read the same way as the mount table; on devices without this file the
            // FileNotFoundException message is appended.
            Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                buff.append(scanner.nextLine() + "\n");
            }
            scanner.close();
        } catch (IOException e) {
            buff.append(e.getMessage() + "\n");
        }

        return buff.toString();
    }

    /**
     * Writes the path, then whether it exists, is a directory, can be written and read, its
     * modification time and its storage state. Any exception stops that path's details and records
     * its message, so one bad path does not abort the whole report.
     */
    private void appendPathInfo(StringBuffer buff, File path) {
        String p = path.getAbsolutePath();

        buff.append(p + "\n");

        try {
            buff.append("EXIST : " + path.exists() + "\n");
            buff.append("DIR : " + path.isDirectory() + "\n");
            buff.append("WRITABLE : " + path.canWrite() + "\n");
            buff.append("READABLE : " + path.canRead() + "\n");
            buff.append("MODIFIED : " + path.lastModified() + "\n");

            // API 21 and above have per-path Environment queries; older versions use
            // EnvironmentCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buff.append("REMOVABLE : " + Environment.isExternalStorageRemovable(path) + "\n");
                buff.append("STATE : " + Environment.getExternalStorageState(path) + "\n");

                // For an app-specific path, the part before "/Android" is the volume root, so
                // /storage/emulated/0/Android/data/x/files gives /storage/emulated/0, whose state
                // is also recorded.
                int pos = p.indexOf("/Android");
                if (pos != -1) {
                    String root = p.substring(0, pos);
                    buff.append("ROOT STATE : " + Environment.getExternalStorageState(new File(root)) + "\n");
                }
            } else {
                buff.append("STATE : " + androidx.core.os.EnvironmentCompat.getStorageState(new File(p)) + "\n");

                int pos = p.indexOf("/Android");
                if (pos != -1) {
                    String root = p.substring(0, pos);
                    buff.append("ROOT STATE : " + androidx.core.os.EnvironmentCompat.getStorageState(new File(root)) + "\n");
                }
            }
        } catch (Exception e) {
            buff.append("EXCEPTION : " + e.getMessage() + "\n");
        }
        buff.append("\n");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the usage_diagnostics key is handled: the stored value switches both analytics
        // collection and the reporter, so the two stay in step.
        if ("usage_diagnostics".equals(key)) {
            boolean enabled = AppPrefs.isUsageDiagnosticsEnabled(getContext());
            AnalyticsTracker.getInstance().setCollectionEnabled(enabled);
            Reporter.setEnabled(enabled);
        }
    }

    @Override
    public void onResult(boolean consentGranted) {
    }

    @Override
    public void onPause() {
        // The listener is active only between onResume and onPause, so changes made while paused
        // are not seen here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The title is set only when the host has a support action bar; the cast requires an
        // AppCompatActivity host.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.a1);
        }
    }
}
