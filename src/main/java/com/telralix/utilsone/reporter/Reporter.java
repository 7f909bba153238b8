package com.telralix.utilsone.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender of the reports built by {@link ReportBuilder}. A report is written as one JSON line to
 * the local log (java.util.logging); nothing leaves the device. While the switch is off
 * ({@link #setEnabled(boolean)}, the "usage_diagnostics" preference) new builders are disabled
 * and send nothing.
 */
public class Reporter {
    private static final Logger LOG = Logger.getLogger("Reporter");
    private static volatile boolean enabled = true;
    private static volatile Reporter instance;

    final TextFilter textFilter = new TextFilter();
    private volatile Context context;

    /**
     * Starts a report. The builder is enabled as the switch stands now.
     */
    public static ReportBuilder create() {
        ReportBuilder builder = new ReportBuilder(get());
        builder.setEnabled(enabled);
        return builder;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Gives the reporter the context its package information is read from.
     */
    public static void setContext(Context context) {
        get().context = context;
    }

    static Reporter get() {
        if (instance == null) {
            synchronized (Reporter.class) {
                if (instance == null) {
                    instance = new Reporter();
                }
            }
        }
        return instance;
    }

    static JSONObject getBuildInfo() throws JSONException {
        JSONObject result = new JSONObject();
        ReportBuilder.putNullable(result, "manufacturer", Build.MANUFACTURER);
        ReportBuilder.putNullable(result, "model", Build.MODEL);
        ReportBuilder.putNullable(result, "release", Build.VERSION.RELEASE);
        result.put("sdk", Build.VERSION.SDK_INT);
        return result;
    }

    /**
     * Null when no context has been given or the package cannot be read.
     */
    JSONObject getPackageInfo() throws JSONException {
        Context ctx = context;
        if (ctx == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        String packageName = ctx.getPackageName();
        ReportBuilder.putNullable(result, "packageName", packageName);
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
            ReportBuilder.putNullable(result, "versionName", info.versionName);
            result.put("versionCode", info.versionCode);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * The throwable's class, message and stack, leaving out the first {@code skipFrames} frames,
     * with the report's data and, when asked, the cause in the same form.
     */
    JSONObject formatThrowable(Throwable throwable, int skipFrames, Object data, boolean withCause)
            throws JSONException {
        JSONObject result = new JSONObject();
        ReportBuilder.putNullable(result, "exception", throwable.getClass().getName());
        ReportBuilder.putNullable(result, "message", textFilter.filter(throwable.getMessage()));
        JSONArray stack = new JSONArray();
        StackTraceElement[] frames = throwable.getStackTrace();
        for (int i = Math.max(0, skipFrames); i < frames.length; i++) {
            stack.put(frames[i].toString());
        }
        result.put("stack", stack);
        ReportBuilder.putNullable(result, "data", data);
        Throwable cause = throwable.getCause();
        if (withCause && cause != null && cause != throwable) {
            result.put("cause", formatThrowable(cause, 0, null, false));
        }
        return result;
    }

    void sendReport(JSONObject json) {
        JSONObject event = json.optJSONObject("event");
        String type = event != null ? event.optString("type") : "";
        LOG.log(toLevel(type), json.toString());
    }

    private static Level toLevel(String type) {
        if ("CRITICAL".equals(type) || "ERROR".equals(type)) {
            return Level.SEVERE;
        }
        if ("WARNING".equals(type)) {
            return Level.WARNING;
        }
        if ("INFO".equals(type)) {
            return Level.INFO;
        }
        return Level.FINE;
    }

    /**
     * Keeps report text on one line: control characters become spaces.
     */
    static class TextFilter {
        String filter(String text) {
            if (text == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                sb.append(Character.isISOControl(c) ? ' ' : c);
            }
            return sb.toString();
        }
    }
}
