package com.microsoft.graph.extensions;

import java.util.List;

/**
 * Replacement for the Microsoft Graph SDK model (msgraph-sdk-android 1.x is not served): only the
 * members the app reads, filled from the JSON of the Graph API by DriveItem.fromJson.
 */
public class ThumbnailSetCollectionPage {
    private final List<ThumbnailSet> currentPage;

    public ThumbnailSetCollectionPage(List<ThumbnailSet> currentPage) {
        this.currentPage = currentPage;
    }

    public List<ThumbnailSet> getCurrentPage() {
        return currentPage;
    }
}
