/*
 * Hands out java.util.logging loggers named under a "FileManager." prefix, and each request first
 * makes sure logging has been configured. Configuration runs once per process and sets the root
 * logger's level from the debug flag.
 */
package com.velvatra.ezfiles;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import com.mobile.android.logging.LogConfig;

public class FileManagerLog {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static Logger getLogger(Class clazz) {
        initLogging();
        return Logger.getLogger("FileManager." + clazz.getSimpleName());
    }

    public static Logger getLogger(String name) {
        initLogging();
        return Logger.getLogger("FileManager." + name);
    }

    public static void initLogging() {
        // getAndSet flips the flag atomically, so only the first caller runs the setup even if
        // several threads ask for loggers at once. Later calls return at once.
        if (!initialized.getAndSet(true)) {
            LogConfig.configure("FileManager", 25, 30);

            Logger localLogger = LogManager.getLogManager().getLogger("");
            // The root logger's level filters every "FileManager." child that has no level of its
            // own. Debug builds pass FINEST and up; other builds pass only WARNING and SEVERE.
            if (DebugFlags.isDebug()) {
                localLogger.setLevel(Level.FINEST);
            }
            else {
                localLogger.setLevel(Level.WARNING);
            }
        }
    }
}
