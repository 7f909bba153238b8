package com.velvatra.ezfiles.search;

import com.velvatra.ezfiles.filesystem.FileItem;

import java.util.List;

/**
 * Receives a running search's results in batches (isFinished marks the last one), its failure,
 * and its cancellation.
 */
public interface SearchCallback {

    void onItemsFound(List<FileItem> items, boolean isFinished);

    void showError();

    void onCancelled();
}
