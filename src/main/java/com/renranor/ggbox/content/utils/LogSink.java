/*
 * Contract for the log destinations behind AppLog: named analytics events with key/value pairs,
 * non-fatal errors, stack traces, and tagged info and error messages.
 */
package com.renranor.ggbox.content.utils;

import java.util.Map;

public interface LogSink {
    void logEvent(String tag, String eventName, Map<String, String> values);
    
    void logNonFatal(String tag, String message, Throwable throwable);
    
    void logStackTrace(String tag, Throwable throwable);
    
    void logInfo(String tag, String message);
    
    void logError(String tag, String message);
    
	void logErrorWithThrowable(String tag, String message, Throwable throwable);
}
