/*
 * Sends critical "not reachable" reports through Reporter with setOnce applied, carrying the
 * caller's message as data and either a captured stack trace or a supplied throwable.
 */
package com.velvatra.ezfiles.util;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class AssertUtils {
    public static void failUnreachable() {
        reportUnreachable(null);
    }

    /**
     * A null message is sent as an empty one, so the data reads just "msg:"; the stack trace
     * captured here points at the caller.
     */
    public static void reportUnreachable(String msg) {
        if (msg == null) {
            msg = "";
        }

        ReportBuilder rb = Reporter.create();
        rb.setOnce();
        rb.critical("ASSERT NOT REACHABLE");
        rb.withStackTrace();
        rb.setData("msg:" + msg);
        rb.send();
    }

    public static void reportUnreachableWithCause(String msg, Throwable th) {
        if (msg == null) {
            msg = "";
        }

        ReportBuilder rb = Reporter.create();
        rb.setOnce();
        rb.critical("ASSERT NOT REACHABLE THROW");
        // The supplied throwable takes the place of a captured stack trace.
        rb.setThrowable(th);
        rb.setData("msg:" + msg);
        rb.send();
    }

    public static void requireTrue(boolean condition) {
    }

    public static void debugLog(String log) {
    }
}
