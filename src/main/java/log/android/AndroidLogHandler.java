/*
 * Sends java.util.logging records to Android's log under one fixed tag. publish copies each
 * loggable record with the current thread's id and name, maps its level to an Android priority,
 * and writes the configured formatter's text. If no formatter is set, nothing is written. close
 * and flush have nothing to release.
 */
package log.android;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Android Log Handler
 */
public class AndroidLogHandler extends Handler {

    private final String    tag;

    public AndroidLogHandler(String tag) {
        this.tag = tag;
    }

    @Override
    public void close() throws SecurityException {
    }

    @Override
    public void flush() {
    }

    /**
     * Thresholds by level value: SEVERE and above map to ERROR, WARNING to WARN and INFO to INFO.
     * Everything lower maps to DEBUG, for example CONFIG at 700 and FINE at 500.
     */
    private static int toAndroidPriority(Level level) {
        int value = level.intValue();

        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        }
        if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        }
        if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }

    @Override
    public void publish(LogRecord record) {
        // The base Handler check applies this handler's level and filter before any wrapping work
        // is done.
        if (!super.isLoggable(record)) {
            return;
        }

        // The thread is read here, so the id and name are those of whichever thread calls publish.
        Thread thread = Thread.currentThread();
        long rawThreadNumber = thread.getId();
        String threadName = thread.getName();
        // A name is always supplied, so the formatter's name column never shows null.
        if (threadName == null) {
            threadName = "thread-" + rawThreadNumber;
        }
        LogRecord recordWithThread = new LogRecordWithThread(record, 
                rawThreadNumber, 
                threadName);

        int priority = toAndroidPriority(recordWithThread.getLevel());

        Formatter formatter = getFormatter();
        if (formatter != null) {
            String msg = formatter.format(recordWithThread);
            Log.println(priority, tag, msg);
        }

    }

}
