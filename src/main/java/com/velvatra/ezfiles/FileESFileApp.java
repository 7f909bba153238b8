/*
 * Sets up the Application. Its constructor initializes the reporter without a context, and
 * onCreate starts app-open ads, stores itself for getAppContext, then creates the AppInitializer
 * singleton.
 */
package com.velvatra.ezfiles;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.es.explorer.es_ads.AppOpenManager;
import com.es.explorer.utils.PreferUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class FileESFileApp extends Application {

    private AppOpenManager appOpenManager;
    private static FileESFileApp context;

    public FileESFileApp() {
        ApplicationReporter.init(null);
    }

    public static void logError(String msg) {
        Log.e("FileManager", msg);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initOpenAds();
        context = this;
        AppInitializer.createInstance(this);
        // isReady is set only by AppInitializer.initialize, so true here means that fallback
        // already created the instance before onCreate, and createInstance did nothing.
        if (AppInitializer.isReady()) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.error("ApplicationHolder Alrady Initialized");
            reportBuilder.send();
        }
        if (DebugFlags.isDebug() && !com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            com.squareup.leakcanary.LeakCanary.install(this);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static FileESFileApp getAppContext() {
        return context;
    }

    /**
     * Creates the ad manager only above API 19 and when the preference allows it. Exceptions are
     * printed and not thrown, so onCreate carries on.
     */
    public void initOpenAds() {
        try {
            if (Build.VERSION.SDK_INT > 19 && PreferUtils.isOpenAds(this)) {
                appOpenManager = new AppOpenManager(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
