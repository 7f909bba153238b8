/*
 * Turns java.util.logging records into one line of text for Android's log: two thread numbers, the
 * thread name, the logger name, the message and any stack trace. When the record is a
 * LogRecordWithThread, as AndroidLogHandler builds, the Java thread id and name are filled in. For
 * any other record those two slots are printed blank but still padded. The column widths come from
 * the constructor.
 */
package log.android;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** 
 * Android Log Formatter
 */
public class AndroidLogFormatter extends Formatter {

    /**
     * Minimum width of the left-justified thread-name column; longer names are printed in full,
     * not cut.
     */
    private final int threadNameWidth;

    private final int loggerNameWidth;

    public AndroidLogFormatter(int threadNameWidth, int loggerNameWidth) {
        this.threadNameWidth = threadNameWidth;
        this.loggerNameWidth = loggerNameWidth;
    }

    @Override
    public String format(LogRecord record) {
        String loggerName = record.getLoggerName();
        int androidThreadNumber = record.getThreadID();
        String message = formatMessage(record);
        // The trace gets a leading newline only when it is non-empty, so it starts on its own line
        // after the message.
        String throwable = Log.getStackTraceString(record.getThrown());
        if (throwable != null && throwable.length() > 0) {
            throwable = "\n" + throwable;
        }

        // [raw thread id:record thread id][thread name][logger name] message throwable
        String format = "[%5$6s:%4$2s][%6$-" + threadNameWidth + "s][%1$-" + loggerNameWidth
            + "s] %2$s%3$s%n";

        Object rawThreadNumber;
        Object rawThreadName;
        // The thread id and name exist only on the wrapped record that AndroidLogHandler builds.
        // For example, with widths 10 and 8, raw id 42, record id 7, name "main" and logger "app",
        // the line is "[    42: 7][main      ][app     ] hi" followed by the line separator.
        if (record instanceof LogRecordWithThread) {
            LogRecordWithThread rDash = (LogRecordWithThread) record;
            rawThreadNumber = rDash.getThreadId();
            rawThreadName = rDash.getThreadName();
            return String.format(format,
                loggerName,
                message,
                throwable,
                androidThreadNumber,
                rawThreadNumber,
                rawThreadName);
        } else {
            // Empty strings still fill their padded slots, giving "[      : 7][" followed by
            // spaces, so the columns stay aligned.
            rawThreadNumber = "";
            rawThreadName = "";
        }

        return String.format(format,
            loggerName,
            message,
            throwable,
            androidThreadNumber,
            rawThreadNumber,
            rawThreadName);
    }

}
