/*
 * Wraps Firebase Analytics behind a lazily created singleton whose init stores the context and
 * configures a FirebaseAnalytics instance. Callers build events through one of two inner builders
 * that gather parameters in a Bundle. Each builder's send checks the debug flag, the
 * usage-diagnostics preference and its own enabled flag before doing anything. EventBuilder
 * flattens its parameters into one string for sendEvent, while RawEventBuilder passes its Bundle
 * straight to Firebase. Static helpers turn results, file selections, durations and stack frames
 * into short label strings.
 */
package com.velvatra.ezfiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;

import java.util.List;
import java.util.logging.Logger;

public class AnalyticsTracker {

    /**
     * Null until initAnalytics gets an instance. It stays null if FirebaseAnalytics.getInstance
     * throws, and then setCollectionEnabled and RawEventBuilder.send do nothing.
     */
    private FirebaseAnalytics analytics;
    private static final Logger logger = FileManagerLog.getLogger(AnalyticsTracker.class);

    /**
     * Set by init. Both builders read it in send to check the diagnostics preference.
     */
    private Context context;

    private static AnalyticsTracker instance;

    /**
     * An inner, non-static class, so send can reach the tracker's context and sendEvent. The
     * two-argument constructor leaves sending disabled.
     */
    public class EventBuilder {
        String eventName;
        String eventLabel;
        Bundle params = new Bundle();
        boolean sendEnabled;
        /**
         * A boxed value that stays null unless setTimestamp is called. It is passed as the last
         * argument to sendEvent.
         */
        Long timestamp;

        public EventBuilder(String eventName, String eventLabel) {
            this.eventName = eventName;
            this.eventLabel = eventLabel;
            sendEnabled = false;
        }

        public EventBuilder(String eventName, String eventLabel, boolean enabled) {
            this(eventName, eventLabel);
            this.sendEnabled = enabled;
        }

        /**
         * Joins entries as key:value with "|" between them. For example, size=3 and type="jpg"
         * give "size:3|type:jpg" or the reverse, following the Bundle's keySet order. An empty
         * Bundle gives "".
         */
        private String buildParams() {
            StringBuffer buffer = new StringBuffer();
            int i = 0;
            for (String k : params.keySet()) {
                // Post-increment puts a separator before every entry except the first.
                if (i++ > 0)
                    buffer.append("|");
                buffer.append(k);
                buffer.append(":");
                buffer.append(String.valueOf(params.get(k)));
            }
            return buffer.toString();
        }

        public EventBuilder putLong(String key, long value) {
            params.putLong(key, value);
            return this;
        }

        public EventBuilder putString(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public EventBuilder setTimestamp(long value) {
            timestamp = value;
            return this;
        }

        /**
         * The guards run in a fixed order, and any one of them drops the event silently. An
         * exception from buildParams or sendEvent is logged and not thrown to the caller.
         */
        public void send() {
            if (DebugFlags.isDebug())
                return;
            if (!AppPrefs.isUsageDiagnosticsEnabled(context))
                return;
            if (!sendEnabled)
                return;
            try {
                sendEvent(eventName, eventLabel, buildParams(), timestamp);
            } catch (Exception e) {
                logger.severe("ERROR SEND APP EVENT");
            }
        }
    }

    /**
     * Joins the parts with " : ", so join("file", "jpg") gives "file : jpg". With no arguments it
     * returns "".
     */
    public static String join(String... parts) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                buffer.append(" : ");
            buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    public static class ResultText {
        /**
         * Any constant other than the three listed gives "undefined".
         */
        public static String toText(Command.CommandResult result) {
            switch (result) {
                case FAILURE:
                    return "failure";
                case SUCCESS:
                    return "success";
                case CANCELLED:
                    return "cancelled";
                default:
                    return "undefined";
            }
        }
    }

    public static class FileTypeSummary {

        /**
         * A small state machine: 0 means nothing seen, 1 only directories, 2 only files, and 3
         * both. Once the state reaches 3 it never leaves. The type is tracked only while the state
         * is 2, using the category name or else the extension. Files that report different types
         * make it "file_mixed". For example, [dir, file] gives "mixed", an empty list gives
         * "unknown", and two files of type T give "files : T".
         */
        public static String summarize(List<FileItem> items) {
            String type = "";
            int state = 0;
            for (int i = 0; i < items.size(); ++i) {
                FileItem item = items.get(i);
                if (item.isDirectory()) {
                    if (state == 0)
                        state = 1;
                    else if (state == 2)
                        state = 3;
                } else {
                    if (state == 0)
                        state = 2;
                    else if (state == 1)
                        state = 3;
                    // This test runs after the state update, so the file that first moves the
                    // state to 3 does not change type.
                    if (state == 2) {
                        FileCategory2 category2 = item.getCategory();
                        String fileType =
                                category2 == null ? item.getExtension() : category2.getName();
                        // The first file sets the type. After that, any file whose type differs
                        // switches it to "file_mixed".
                        if (TextUtils.isEmpty(type)) {
                            type = fileType;
                        } else if (!fileType.equals(type)) {
                            type = "file_mixed";
                        }
                    }
                }
            }

            switch (state) {
                case 0:
                    return "unknown";
                case 1:
                    // The singular or plural form follows the total item count.
                    return items.size() == 1 ? "dir" : "dirs";
                case 2:
                    return items.size() == 1 ? join("file", type) : join("files", type);
                case 3:
                    return "mixed";
                default:
                    return "";
            }
        }
    }

    public static class DurationBucket {
        /**
         * The time is in milliseconds and truncated to whole seconds. For example, 45000 gives 45
         * s and "60sec", 299999 gives 299 s and "5min", and 3600000 gives "More than 60min".
         * Negative input falls into "30sec".
         */
        public static String bucketOf(long time) {
            long seconds = time / 1000;
            if (seconds < 30)
                return "30sec";
            if (seconds < 60)
                return "60sec";
            if (seconds < 60 * 5)
                return "5min";
            if (seconds < 60 * 10)
                return "10min";
            if (seconds < 60 * 30)
                return "30min";
            if (seconds < 60 * 60)
                return "60min";
            return "More than 60min";
        }
    }

    private static String describeCaller(StackTraceElement[] stack, int offset) {
        int start = offset + 2 + 1;
        try {
            if (stack.length <= start)
                return "none";
            StackTraceElement element = stack[start];
            String className = element.getClassName();
            String calleeClass = className.substring(className.lastIndexOf('.') + 1);
            String packageName = className.substring(0, className.lastIndexOf('.'));
            String modulePackage = packageName.substring(packageName.lastIndexOf('.') + 1);
            return modulePackage + "." + calleeClass + ":" + element.getLineNumber();
        } catch (Exception e) {
            return "none";
        }
    }

    /**
     * Passes offset 1, so frame index 4 of the current thread's stack is described. Any failure
     * returns "none".
     */
    public static String getCallerLocation() {
        try {
            return describeCaller(Thread.currentThread().getStackTrace(), 1);
        } catch (Exception e) {
            return "none";
        }
    }

    /**
     * Creates the tracker on first call. The tracker does nothing useful until init supplies a
     * context.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null)
            instance = new AnalyticsTracker();
        return instance;
    }

    private void setupFirebase() {
    }

    /**
     * Runs only while analytics is null. It reads the preference first so the collection flag and
     * the INIT_EVENT log both follow it. An exception thrown after getInstance returns leaves
     * analytics set but only partly configured.
     */
    private void initAnalytics() {
        if (analytics == null) {
            try {
                boolean enabled = AppPrefs.isUsageDiagnosticsEnabled(context);
                analytics = FirebaseAnalytics.getInstance(context);
                analytics.setUserProperty("navigation_type", UserSettings.getNavigationTypeName());
                setCollectionEnabled(enabled);
                if (enabled)
                    analytics.logEvent("INIT_EVENT", new Bundle());
            } catch (IllegalStateException e) {
                // Failed to initialize Firebase Analytics.
            } catch (IllegalArgumentException e) {
                // Failed to initialize Firebase Analytics.
            } catch (NullPointerException e) {
                // Failed to initialize Firebase Analytics.
            } catch (SecurityException e) {
                // Failed to initialize Firebase Analytics.
            }
        }
    }

    /**
     * Hands the intent to a new AppMeasurementInstallReferrerReceiver on each call.
     */
    public void onInstallReferrer(Context context, Intent intent) {
        AppMeasurementInstallReferrerReceiver receiver =
                new AppMeasurementInstallReferrerReceiver();
        receiver.onReceive(context, intent);
    }

    /**
     * Does nothing before analytics has been created.
     */
    public void setCollectionEnabled(boolean enabled) {
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    /**
     * Stores the context before initAnalytics because that method reads it. A later call replaces
     * the context but does not recreate analytics once it is set.
     */
    synchronized void init(Context context) {
        this.context = context;
        setupFirebase();

        initAnalytics();
    }

    private void sendEvent(String category, String action, String label, Long count) {
    }

    /**
     * Builds with sending disabled, so send on the result returns at the sendEnabled check.
     */
    public EventBuilder createEvent(String category, String action) {
        return new EventBuilder(category, action);
    }

    /**
     * The only factory here that gives an EventBuilder with sending enabled.
     */
    public EventBuilder createTimedEvent(String category, String label) {
        return new EventBuilder(category, label, true);
    }

    /**
     * Logs the event name and the raw Bundle to Firebase without flattening them.
     */
    public class RawEventBuilder {
        String eventName;
        Bundle params;
        boolean sendEnabled;

        RawEventBuilder(String eventName, boolean enabled) {
            this.eventName = eventName;
            this.params = new Bundle();
            this.sendEnabled = enabled;
        }

        public RawEventBuilder putLong(String key, long value) {
            params.putLong(key, value);
            return this;
        }

        public RawEventBuilder putString(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public void send() {
            if (DebugFlags.isDebug())
                return;
            if (!AppPrefs.isUsageDiagnosticsEnabled(context))
                return;
            if (! sendEnabled)
                return;
            // This guard covers an init that never ran or an analytics instance that could not be
            // created.
            if (analytics == null)
                return;
            try {
                analytics.logEvent(eventName, params);
            } catch (Exception e) {
                logger.severe("ERROR SEND APP EVENT");
            }
        }
    }

    /**
     * Builds with sendEnabled false, so send returns before logging.
     */
    public RawEventBuilder createRawEvent(String eventName) {
        return new RawEventBuilder(eventName, false);
    }

    public void logScreen(String screenName) {
        if (DebugFlags.isDebug())
            return;
    }
}
