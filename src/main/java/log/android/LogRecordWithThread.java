/*
 * A copy of a LogRecord that also carries a long thread id and a thread name, written by
 * AndroidLogHandler and read by AndroidLogFormatter. The constructor copies each shown field from
 * the wrapped record, and the wrapped record itself is left unchanged.
 */
package log.android;

import java.util.logging.LogRecord;

/**
 * Additional thread information to be logged into the LogRecord
 */
class LogRecordWithThread extends LogRecord {

    /**
     * Holds the long value from Thread.getId, separate from LogRecord's int thread id.
     */
    private long threadId;

    private String threadName;

    LogRecordWithThread(LogRecord wrapped, long threadId, String threadName) {
        // The LogRecord constructor assigns its own sequence number, time and thread id, so the
        // setters below overwrite them with the wrapped record's values.
        super(wrapped.getLevel(), wrapped.getMessage());

        this.setSequenceNumber(wrapped.getSequenceNumber());
        this.setSourceClassName(wrapped.getSourceClassName());
        this.setSourceMethodName(wrapped.getSourceMethodName());
        this.setThreadID(wrapped.getThreadID());
        this.setMillis(wrapped.getMillis());
        this.setThrown(wrapped.getThrown());
        this.setLoggerName(wrapped.getLoggerName());
        this.setResourceBundleName(wrapped.getResourceBundleName());
        this.setResourceBundle(wrapped.getResourceBundle());
        this.setParameters(wrapped.getParameters());

        this.threadId = threadId;
        this.threadName = threadName;
    }

    long getThreadId() {
        return threadId;
    }

    String getThreadName() {
        return threadName;
    }

}
