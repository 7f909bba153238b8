/*
 * Fragment permission helpers for GET_ACCOUNTS and the external storage read/write pair: checks,
 * rationale queries, runtime requests, an app-settings fallback and an indefinite snackbar.
 * Requests that find no handling activity send a report and show a toast. Otherwise the results
 * return to the fragment under the given request code, where allGranted can judge them.
 */
package com.velvatra.ezfiles.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class PermissionUtils {

    public static boolean hasAccountsPermission(Context context) {
        // When SdkVersions.isSdkAtLeast23Gate5 is false, the permission counts as granted without
        // a check.
        if (!SdkVersions.isSdkAtLeast23Gate5()) {
            return true;
        }
        return androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean allGranted(int[] grantResults) {
        // An empty array yields false, as when the request dialog is interrupted; {GRANTED,
        // DENIED} also yields false.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermission(Context context) {
        if (!SdkVersions.isSdkAtLeast23Gate5()) {
            return true;
        }
        // Both permissions must be granted; either one alone returns false.
        return androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.PermissionChecker.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean fragmentHasAccountsPermission(Fragment fragment) {
        // Returns whether the system advises showing a rationale, which is false both before the
        // first request and after a permanent denial.
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean fragmentHasStoragePermission(Fragment fragment) {
        // True if a rationale is advised for either storage permission.
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                || fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void openAppSettings(Fragment fragment, int requestCode) {
        // The fragment must be attached, since its activity supplies the package name; the
        // settings screen's result returns to the fragment under requestCode.
        Intent intent = FileIntents.appDetailsIntent(fragment.getActivity().getPackageName());
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            ReportBuilder rb = Reporter.create();
            rb.setOnce();
            rb.critical("no app info activity");
            rb.send();
            Toast.makeText(fragment.getActivity(), com.explorer.filemanager.file.explorer.ex.R.string.go, Toast.LENGTH_LONG)
                    .show();
        }
    }

    public static Snackbar showSnackbar(View view, int messageId, View.OnClickListener listener) {
        // Indefinite, so it stays until dismissed or its action runs; four lines let longer
        // messages wrap instead of being cut short.
        Snackbar snackbar = AndroidUtils.makeSnackbarFromResource(view, messageId, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ns, listener);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(4);
        snackbar.show();
        return snackbar;
    }

    public static void requestAccountsPermission(Fragment fragment, int requestCode) {
        try {
            // The response arrives in the fragment's onRequestPermissionsResult under requestCode.
            fragment.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
        } catch (ActivityNotFoundException e) {
            ReportBuilder rb = Reporter.create();
            rb.setOnce();
            rb.error("SHOW REQUEST PERMISSION 2");
            rb.setThrowable(e);
            rb.send();
            Toast.makeText(fragment.getContext(), com.explorer.filemanager.file.explorer.ex.R.string.go, Toast.LENGTH_LONG).show();
        }
    }

    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        try {
            // Requests both storage permissions together, matching the pair that
            // hasStoragePermission checks.
            fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } catch (ActivityNotFoundException e) {
            ReportBuilder rb = Reporter.create();
            rb.setOnce();
            rb.error("SHOW REQUEST PERMISSION 1");
            rb.setThrowable(e);
            rb.send();
            Toast.makeText(fragment.getContext(), com.explorer.filemanager.file.explorer.ex.R.string.go, Toast.LENGTH_LONG).show();
        }
    }
}
