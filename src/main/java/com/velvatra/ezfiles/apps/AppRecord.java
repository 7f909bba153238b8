/*
 * Plain holder for an application's package name, version name and label, all public and mutable.
 */
package com.velvatra.ezfiles.apps;

public class AppRecord {

	public String packageName;
	public String versionName;
	public String label;

	/**
	 * Leaves all three fields null until they are assigned.
	 */
	public AppRecord() {
	}
}
