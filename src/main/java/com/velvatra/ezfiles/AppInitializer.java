/*
 * Sets up the application once per process through a singleton that is created under a lock. Its
 * setup runs service initializers in a fixed order and then registers a package-change receiver,
 * an activity lifecycle counter and network and storage receivers. initialize is a fallback for
 * when the Application's onCreate did not create the instance: it creates the instance from the
 * application context, marks it ready and sends an error report. getInstance reports a critical
 * error when nothing has created the instance, then returns null. Listeners added here are told
 * when packages are added, changed or removed.
 */
package com.velvatra.ezfiles;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.ads.GdprConsentHelper;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.license.LicenseManager;
import com.velvatra.ezfiles.network.NetworkStateManager;
import com.velvatra.ezfiles.receiver.StorageCheckReceiver;
import com.velvatra.ezfiles.listener.ItemSelectionListener;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.SerialExecutor;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.user.UserSettings;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AppInitializer {

    /**
     * Holds the application context, so the static singleton does not keep an Activity alive.
     */
    private Context appContext;
    /**
     * Goes up on resume and down on pause, so it counts resumed activities, not started ones.
     */
    private final AtomicInteger startedCount = new AtomicInteger(0);
    private List<ItemSelectionListener> listeners = new ArrayList<>();
    static AppInitializer instance;
    /**
     * Guards creation of the instance and the isInitialized check.
     */
    static final Object lock = new Object();
    /**
     * Set only by markReady, which only initialize calls. It is read outside the lock.
     */
    static boolean ready;

    public AppInitializer(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns early if an instance exists. With a non-null context, the report is sent whether or
     * not an application context was available. createInstance and markReady run only when one was
     * available.
     */
    public static void initialize(Context context) {
        if (isInitialized()) {
            return;
        }
        Context ctx = context;
        ApplicationReporter.init(ctx);
        if (ctx != null) {
            boolean hasAppCtx = ctx.getApplicationContext() != null;
            String className = "none";
            if (hasAppCtx) {
                className = ctx.getApplicationContext().getClass().getSimpleName();
                createInstance(ctx.getApplicationContext());
                markReady();
            }
            // Reaching this point means onCreate had not created the instance, so the report is
            // sent even after creation succeeds here.
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.error("!!Application onCreate was not called");
            report.setData("getApplicationContext:" + hasAppCtx + ", className:" + className);
            report.withStackTrace();
            report.send();
        } else {
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.critical("!Check application null context");
            report.withStackTrace();
            report.send();
        }
    }

    /**
     * Sends a report but still returns null when no instance exists, so callers must handle null.
     */
    public static AppInitializer getInstance() {
        if (instance == null) {
            ApplicationReporter.init(null);
            ReportBuilder report = Reporter.create();
            report.critical("ApplicationHolder not initialized");
            report.withStackTrace();
            report.send();
        }
        return instance;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * The check and the creation both happen inside the lock. Concurrent calls from onCreate and
     * initialize therefore create one instance and run setup once, while isInitialized waits until
     * setup finishes.
     */
    public static void createInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                ApplicationReporter.init(context);
                instance = new AppInitializer(context);
                instance.setup();
            }
        }
    }

    /**
     * Logging is set up first. UserSettings and AppPrefs are set up before AnalyticsTracker.init,
     * which reads both. Receivers and lifecycle callbacks are registered last.
     */
    private void setup() {
        FileManagerLog.initLogging();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        LocalBroadcastHelper.init(appContext);
        LicenseManager.init(appContext);
        UserSettings.init(appContext);
        SerialExecutor.install();
        RemoteConfig.getInstance().initialize(appContext);
        GdprConsentHelper.getInstance().init(appContext);
        AppPrefs.getDefaultNightMode(appContext);
        // The stored night mode; 1, AppCompatDelegate.MODE_NIGHT_NO, when none is stored.
        AppCompatDelegate.setDefaultNightMode(AppPrefs.getDefaultNightMode(appContext));
        LocalManager.initialize(appContext);
        AnalyticsTracker.getInstance().init(appContext);
        registerPackageReceiver(appContext);
        // The cast assumes the application context is an Application and throws ClassCastException
        // otherwise.
        registerLifecycle((Application) appContext);
        NetworkStateManager.getInstance().register(appContext);
        StorageCheckReceiver.register(appContext);
    }

    public static boolean isInitialized() {
        boolean initialized;
        synchronized (lock) {
            initialized = instance != null;
        }
        return initialized;
    }

    public static void markReady() {
        ready = true;
    }

    private void registerLifecycle(Application application) {
        Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            public void onActivityStopped(Activity activity) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            // Resume and pause come in pairs, so the count returns to zero when no activity is in
            // front.
            public void onActivityResumed(Activity activity) {
                startedCount.incrementAndGet();
            }

            public void onActivityPaused(Activity activity) {
                startedCount.decrementAndGet();
            }

            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivityCreated(Activity activity, Bundle bundle) {
            }
        };
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * True while at least one activity is resumed.
     */
    public boolean isForeground() {
        return startedCount.get() > 0;
    }

    /**
     * Package broadcasts carry package: URIs. Without addDataScheme("package") this filter would
     * not match them.
     */
    private void registerPackageReceiver(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                        action.equals(Intent.ACTION_PACKAGE_CHANGED) ||
                        action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // The APK info and the plugin cache are updated before listeners are called,
                    // so listeners run after both refreshes.
                    ApkInfoReader.getInstance(appContext).handlePackageIntent(intent);
                    FileIntents.clearPluginCache();
                    if (listeners != null && listeners.size() > 0) {
                        for (ItemSelectionListener listener : listeners) {
                            if (listener != null){
                                listener.refreshAppItem(action);
                            }
                        }
                    }
                }

            }
        };
        // register package add, changed and remove event
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Removes one matching entry. A listener added twice must be removed twice.
     */
    public void removeListener(ItemSelectionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Does not check for duplicates, so a listener added twice is refreshed twice per broadcast.
     */
    public void addListener(ItemSelectionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<ItemSelectionListener>();
        }
        listeners.add(listener);
    }

    public Context getContext() {
        return appContext;
    }
}
