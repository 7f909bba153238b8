/*
 * Wraps an InputStream and, after each read, passes the running byte count and the fixed total to
 * a ProgressListener; reaching end of stream still triggers a report with the unchanged count.
 */
package com.renranor.ggbox.content.utils;

import com.renranor.ggbox.content.listener.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * If known, the total size should be given to the constructor so progress can be reported accurately.
 */
public class ProgressInputStream extends InputStream {
	
	private final InputStream source;
	private final ProgressListener listener;
	private long bytesRead;
	private long total;
	
	public ProgressInputStream(InputStream source, ProgressListener listener, long total) {
		this.source = source;
		this.listener = listener;
		this.total = total;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public int read() throws IOException {
		final int b = source.read();
		listener.onProgress(b == -1 ? bytesRead : ++bytesRead, total);
		return b;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int read = source.read(b, off, len);
		// A -1 at end of stream adds nothing. InputStream.read(byte[]) routes through this method,
		// so single-array reads are counted too.
		bytesRead += Math.max(read, 0);
		listener.onProgress(bytesRead, total);
		return read;
	}
	
}
