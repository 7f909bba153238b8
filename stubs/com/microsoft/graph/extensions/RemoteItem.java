package com.microsoft.graph.extensions;

/**
 * Replacement for the Microsoft Graph SDK model (msgraph-sdk-android 1.x is not served): only the
 * members the app reads, filled from the JSON of the Graph API by DriveItem.fromJson.
 */
public class RemoteItem {
    public String id;
    public Folder folder;
    public File file;
    @com.google.gson.annotations.SerializedName("package")
    public Package packageFacet;
    public ItemReference parentReference;
}
