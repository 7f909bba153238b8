/*
 * Writes AppLog calls to Android logcat. Every method returns at once unless isLoggingEnabled
 * holds, so both LogConfig flags gate all output.
 */
package com.renranor.ggbox.content.utils;

import android.util.Log;

import com.renranor.ggbox.content.LogConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

public class LogcatSink implements LogSink {
	
	public LogcatSink() {}
	
	// ------ Analytics ------
	
	@Override
	public void logEvent(String tag, String eventName, Map<String, String> values) {
		if (!isLoggingEnabled()) return;
	    // A null or empty map logs nothing at all; otherwise there is one info line per entry,
	    // e.g. event "open" with k=v gives "open:  k:v".
	    if (values != null) for (Map.Entry<String, String> t: values.entrySet()) {
	    	Log.i(tag, String.format(Locale.ENGLISH, "%s:  %s:%s", eventName, t.getKey(), t.getValue()));
	    }
	}
	
	@Override
	public void logNonFatal(String tag, String message, Throwable throwable) {
		if (!isLoggingEnabled()) return;
		// The tag prefix has no separator, so tag "Net" is logged as "NON_FATALNet".
		Log.e("NON_FATAL" + tag, message, throwable);
	}
	
	// ------ Logger ------

	@Override
	public void logStackTrace(String tag, Throwable throwable) {
		if (!isLoggingEnabled()) return;
		if (throwable == null) return;
		// The whole trace, causes included, is rendered into one string so it lands in a single
		// log entry; a null throwable was dropped just above.
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		Log.e(tag, writer.toString());
	}

	@Override
	public void logInfo(String tag, String message) {
		if (!isLoggingEnabled()) return;
		Log.i(tag, message);
	}
	
	@Override
	public void logError(String tag, String message) {
		if (!isLoggingEnabled()) return;
		Log.e(tag, message);
	}
	
	@Override
	public void logErrorWithThrowable(String tag, String message, Throwable throwable) {
		if (!isLoggingEnabled()) return;
		Log.e(tag, message, throwable);
	}
	
	public boolean isLoggingEnabled() {
		// Both flags are read on every call, so changing them takes effect at the next log call.
		return LogConfig.enabled && LogConfig.traceEnabled;
	}
	
}
