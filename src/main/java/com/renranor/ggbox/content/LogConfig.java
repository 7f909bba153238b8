package com.renranor.ggbox.content;

/**
 * Switches read by utils.LogcatSink: it writes to logcat only while both are true.
 * Both start off, so the Box utilities stay silent unless a caller turns them on.
 */
public class LogConfig {

	public static boolean enabled = false;

	public static boolean traceEnabled = false;

}
