package com.renranor.ggbox.content.listener;

/**
 * Told by utils.ProgressInputStream / ProgressOutputStream how many bytes have passed so far
 * out of the expected total.
 */
public interface ProgressListener {

	void onProgress(long bytesTransferred, long totalBytes);

}
