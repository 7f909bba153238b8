package com.velvatra.ezfiles;

import android.content.Context;

import com.telralix.utilsone.reporter.Reporter;
import com.velvatra.ezfiles.user.AppPrefs;

/**
 * Ties the reporter to the application: its package information and the "usage_diagnostics"
 * switch. A null context (before the application has one) leaves the reporter as it is.
 */
public class ApplicationReporter {

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Reporter.setContext(appContext);
        Reporter.setEnabled(AppPrefs.isUsageDiagnosticsEnabled(appContext));
    }
}
