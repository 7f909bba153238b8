package com.mobile.android.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import log.android.AndroidLogFormatter;
import log.android.AndroidLogHandler;

/**
 * Routes java.util.logging to logcat. The root logger's handlers are replaced by one
 * AndroidLogHandler writing under the given tag, formatted by AndroidLogFormatter with the given
 * column widths. Levels are left to the caller.
 */
public class LogConfig {

    public static void configure(String tag, int threadNameWidth, int loggerNameWidth) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        AndroidLogHandler handler = new AndroidLogHandler(tag);
        handler.setFormatter(new AndroidLogFormatter(threadNameWidth, loggerNameWidth));
        handler.setLevel(Level.ALL);
        root.addHandler(handler);
    }
}
