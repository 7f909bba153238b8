/*
 * Collects the fields of one event report through chained setters, then on send turns them into
 * JSON and hands it to the Reporter it was built with. toJson nests package info, the event, the
 * build info or null, and the unlimitedParams flag. buildEvent fills the event from type, name,
 * content and thread name, plus either the data or a formatted throwable. A report marked once is
 * skipped if its name was already recorded by any builder in the process.
 */
package com.telralix.utilsone.reporter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for building and sending event reports.
 */
public class ReportBuilder {
    /**
     * Static, so it is shared by every builder for the life of the process; it is
     * synchronized.
     */
    static Set<String> sentNames = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Defaults when the caller sets nothing: a DEBUG report named UNNAMED with empty content.
     */
    String type = "DEBUG";
    String name = "UNNAMED";
    Object content = "";
    Object data = null;
    Throwable throwable = null;
    /**
     * Set to 0 for a caller-supplied throwable and to 1 by withStackTrace; it is passed to
     * formatThrowable.
     */
    int stackDepth = 0;
    boolean once = false;
    /**
     * When false, toJson still writes the build key, with a JSON null as its value.
     */
    boolean includeBuild = true;
    boolean unlimitedParams = false;
    private final Reporter sender;
    /**
     * Checked first in send, so a disabled builder returns before its name is recorded and does
     * not use up a once-name.
     */
    boolean enabled = true;
    private String threadName;

    public ReportBuilder(Reporter sender) {
        this.sender = sender;
        // The thread name is captured at construction, so it names the creating thread unless
        // begin is called later.
        captureThreadName();
    }

    /**
     * In org.json, put with a null value removes the key, so null is swapped for JSONObject.NULL
     * to keep the key present.
     */
    static void putNullable(JSONObject par, String key, Object o) throws JSONException {
        if (o == null) {
            par.put(key, JSONObject.NULL);
        } else {
            par.put(key, o);
        }
    }

    /**
     * Uses {@link Thread#currentThread()} to access the calling thread
     */
    private ReportBuilder captureThreadName() {
        try {
            setThreadName(Thread.currentThread().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        // Build info is fetched even when includeBuild is false; it is only dropped below.
        JSONObject buildObject = buildInfo();
        JSONObject packageObject = buildPackageInfo();
        JSONObject eventObject = buildEvent();

        putNullable(result, "packageInfo", packageObject);
        putNullable(result, "event", eventObject);
        if (includeBuild) {
            putNullable(result, "build", buildObject);
        } else {
            putNullable(result, "build", null);
        }
        putNullable(result, "unlimitedParams", unlimitedParams);

        return result;
    }

    JSONObject buildEvent() throws JSONException {
        JSONObject result = new JSONObject();

        putNullable(result, "type", type);
        putNullable(result, "content", content);
        putNullable(result, "name", name);
        putNullable(result, "thread", threadName);
        // A throwable takes priority over data, and the data is passed to formatThrowable along
        // with it; on a JSONException, a plain string with the throwable's simple class name and
        // the data is stored instead.
        if (throwable != null) {
            try {
                putNullable(result, "param", sender.formatThrowable(throwable, stackDepth, data, true));
            } catch (JSONException e) {
                putNullable(result, "param", "Reporter Formatting Exception Ocurred : " + throwable.getClass().getSimpleName() + "," + data);
                e.printStackTrace();
            }
        } else {
            putNullable(result, "param", data);
        }

        return result;
    }

    JSONObject buildPackageInfo() throws JSONException {
        return sender.getPackageInfo();
    }

    JSONObject buildInfo() throws JSONException {
        return Reporter.getBuildInfo();
    }

    public ReportBuilder setContent(String content) {
        this.content = content;

        return this;
    }

    /**
     * Sets the name and then the type in one call; important and nonFatal change only the type and
     * keep the current name.
     */
    public ReportBuilder critical(String name) {
        try {
            setName(name);
            setType("CRITICAL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public ReportBuilder debug(String name) {
        try {
            setName(name);
            setType("DEBUG");
        } catch (Exception e) {
        }

        return this;
    }

    public ReportBuilder error(String name) {
        try {
            setName(name);
            setType("ERROR");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public ReportBuilder info(String name) {
        try {
            setName(name);
            setType("INFO");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public ReportBuilder setName(String name) {
        this.name = name;

        return this;
    }

    public ReportBuilder setOnce() {
        once = true;

        return this;
    }

    public ReportBuilder setData(Object data) {
        this.data = data;

        return this;
    }

    /**
     * The once check adds the name before toJson runs, so a report whose building or sending
     * throws still counts as sent and is not retried.
     */
    public void send() {
        if (!enabled) {
            return;
        }
        if (once) {
            // For example, with two builders named X that both call setOnce, the first add returns
            // true and sends, and the second returns false and returns silently.
            if (!sentNames.add(name)) {
                return;
            }
        }
        try {
            JSONObject json = toJson();

            sender.sendReport(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * The Throwable's stack trace is filled in here, so it records the call chain that invoked
     * withStackTrace.
     */
    public ReportBuilder withStackTrace() {
        this.throwable = new Throwable("STACKTRACE");
        this.stackDepth = 1;

        return this;
    }

    /**
     * Sets the thread name, passed through the reporter's text filter, without capturing it
     * from the current thread.
     *
     * @see #captureThreadName()
     */
    ReportBuilder setThreadName(String threadName) {
        try {
            // If the filter throws, the previous thread name is kept.
            this.threadName = sender.textFilter.filter(threadName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public ReportBuilder setThrowable(Throwable throwable) {
        // Resets the depth set by withStackTrace, so whichever of the two is called last decides
        // both fields.
        this.throwable = throwable;
        this.stackDepth = 0;

        return this;
    }

    public ReportBuilder setType(String type) {
        this.type = type;

        return this;
    }

    /**
     * Starts the report on the calling thread: the thread name is taken again from here.
     */
    public ReportBuilder begin() {
        return captureThreadName();
    }

    /** Marks the report critical without naming it. */
    public ReportBuilder important() {
        return setType("CRITICAL");
    }

    /** Marks the report as an error the app survived, without naming it. */
    public ReportBuilder nonFatal() {
        return setType("ERROR");
    }

    /** Includes the device's build information (the default). */
    public ReportBuilder addDeviceInfo() {
        includeBuild = true;

        return this;
    }

    public ReportBuilder warning(String name) {
        try {
            setName(name);
            setType("WARNING");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }
}
