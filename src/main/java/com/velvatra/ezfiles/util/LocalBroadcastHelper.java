/*
 * Process-wide wrapper over LocalBroadcastManager. init must run first to store a static instance
 * holding the application context. After that, getInstance hands the instance out, and each method
 * looks up the manager for that context and forwards to it.
 */
package com.velvatra.ezfiles.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class LocalBroadcastHelper {

    private static LocalBroadcastHelper instance;

    /**
     * Holds the application context rather than the one passed to init, so an Activity given to
     * init is not retained here.
     */
    Context context;

    LocalBroadcastHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Before init this sends a critical report and still returns null.
     */
    public static LocalBroadcastHelper getInstance() {
        if (instance == null) {
            ReportBuilder rb = Reporter.create();
            rb.critical("LocalBroadcast not initialized");
            rb.withStackTrace();
            rb.send();
        }
        return instance;
    }

    public static void init(Context context) {
        // Calling init again replaces the instance.
        instance = new LocalBroadcastHelper(context);
    }

    public void register(IntentFilter intentFilter, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    public void registerAction(String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    public void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void sendAction(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Pass the same receiver object that was given to register or registerAction.
     */
    public void unregister(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
