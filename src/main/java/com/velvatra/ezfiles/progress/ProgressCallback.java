package com.velvatra.ezfiles.progress;

/**
 * Told how many of the expected bytes have been transferred so far.
 */
public interface ProgressCallback {

    void onProgress(long progress, long max);
}
