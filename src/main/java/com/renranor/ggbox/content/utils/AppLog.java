/*
 * Static logging front end: every method hands its arguments unchanged to one shared LogSink, a
 * LogcatSink built when the class loads, so callers never create or hold a sink.
 */
package com.renranor.ggbox.content.utils;

import java.util.Map;

public class AppLog {
	
	/**
	 * Private and only read here, so all output passes through LogcatSink's enable check.
	 */
	private static LogSink s = new LogcatSink();

    public static void logError(String tag, String message) {
    	s.logError(tag, message);
    }
    
    public static void logErrorWithThrowable(String tag, String message, Throwable t) {
    	s.logErrorWithThrowable(tag, message, t);
    }
    
    public static void logStackTrace(String tag, Throwable t) {
    	s.logStackTrace(tag, t);
    }
    
    public static void logInfo(String tag, String message) {
    	s.logInfo(tag, message);
    }
    
    public static void logEvent(String tag, String message, Map<String, String> values) {
    	s.logEvent(tag, message, values);
    }
    
    public static void logNonFatal(String tag, String message, Throwable t) {
    	s.logNonFatal(tag, message, t);
    }
    
}
