/*
 * Captures what Reporter logs by attaching a handler to the "Reporter" java.util.logging logger,
 * then drives the diagnostics switch through the default shared preferences and
 * ApplicationReporter.init. While off, a once-marked error must log nothing. Once on, the same
 * once name logs only its first send while two unmarked warnings both log, for three records in
 * that order. The first record's message is parsed as JSON to check the event name, type,
 * parameter and package name.
 */
package com.telralix.utilsone.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.velvatra.ezfiles.ApplicationReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Reports go to the local log only while "usage_diagnostics" is on (as the app applies it at
 * start through ApplicationReporter), and a report marked once goes out once per name.
 */
@RunWith(RobolectricTestRunner.class)
public class ReporterSwitchTest {

    @Test
    public void switchStopsReportsAndOnceNamesGoOutOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<LogRecord> records = new ArrayList<>();
        // Keeps every record in arrival order; flush and close have nothing to release.
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is removed in finally, so later tests do not add records to this list.
        Logger.getLogger("Reporter").addHandler(capture);
        try {
            // Diagnostics switched off in the settings: the app's start applies it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usage_diagnostics", false).commit();
            // Switching is applied only through init, so the preference is written with commit
            // first and then read here.
            ApplicationReporter.init(context);
            assertFalse(Reporter.isEnabled());
            Reporter.create().setOnce().error("SWITCH ONCE").setData("while off").send();
            // Nothing is logged while off, and the once name is not used up.
            assertEquals(0, records.size());

            // Switched on again: the once-name was not used up while off.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usage_diagnostics", true).commit();
            ApplicationReporter.init(context);
            assertTrue(Reporter.isEnabled());
            Reporter.create().setOnce().error("SWITCH ONCE").setData("first").send();
            // Second send of the same once name: dropped, so it adds no record.
            Reporter.create().setOnce().error("SWITCH ONCE").setData("second").send();
            Reporter.create().warning("SWITCH MANY").send();
            Reporter.create().warning("SWITCH MANY").send();

            // Three records: the first once error and both unmarked warnings.
            assertEquals(3, records.size());
            assertEquals(Level.SEVERE, records.get(0).getLevel());
            JSONObject first = new JSONObject(records.get(0).getMessage());
            assertEquals("SWITCH ONCE", first.getJSONObject("event").getString("name"));
            assertEquals("ERROR", first.getJSONObject("event").getString("type"));
            assertEquals("first", first.getJSONObject("event").getString("param"));
            assertEquals(context.getPackageName(), first.getJSONObject("packageInfo").getString("packageName"));
            // Records 1 and 2 are the two "SWITCH MANY" warnings, so only the order and level of
            // the first and the name of the second are checked.
            assertEquals(Level.WARNING, records.get(1).getLevel());
            assertEquals("SWITCH MANY", new JSONObject(records.get(2).getMessage()).getJSONObject("event").getString("name"));
        } finally {
            Logger.getLogger("Reporter").removeHandler(capture);
        }
    }
}
