package com.velvatra.ezfiles.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of starting the app under Robolectric: resolves the manifest's launcher
 * intent, creates that activity, and follows each activity it starts until one stays.
 */
final class AppLauncher {

    final List<Activity> started = new ArrayList<>();

    /** Without a network the splash goes straight on to the main screen. */
    static void disconnectNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The user has already allowed access to storage. */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new AssertionError("the manifest has no launcher activity");
        }
        return intent.setClassName(context, found.get(0).activityInfo.name);
    }

    /**
     * Starts intent's activity and follows the activities started from it; returns the last one.
     */
    Activity start(Intent intent) throws ClassNotFoundException {
        Activity current = create(intent);
        for (int hop = 0; hop < 10; hop++) {
            idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(current.getPackageName())) {
                // nothing more started, or the system's part (a permission prompt): the app's screen stays
                break;
            }
            current = create(next);
        }
        idle();
        return current;
    }

    @SuppressWarnings("unchecked")
    private Activity create(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        started.add(activity);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work and the main looper run until condition holds. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // the app's clock moves on with the wall clock (delayed posts run, click debouncing sees time pass)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }
}
