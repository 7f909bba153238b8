package com.microsoft.graph.extensions;

/**
 * Replacement for the Microsoft Graph SDK model (msgraph-sdk-android 1.x is not served): only the
 * members the app reads, filled from the JSON of the Graph API by DriveItem.fromJson.
 */
public class Deleted {
    public String state;
}
