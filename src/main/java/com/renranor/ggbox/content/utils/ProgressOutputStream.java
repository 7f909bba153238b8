/*
 * Wraps an OutputStream and reports progress to a ProgressListener only after each write to the
 * target returns, so a write that throws is never counted.
 */
package com.renranor.ggbox.content.utils;

import com.renranor.ggbox.content.listener.ProgressListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reports the number of bytes written so far, together with the given total, after every write.
 */
public class ProgressOutputStream extends OutputStream {
	
	private final OutputStream target;
	private final ProgressListener listener;
	private long bytesWritten;
	private long total;
	
	public ProgressOutputStream(OutputStream target, ProgressListener listener, long total) {
		this.target = target;
		this.listener = listener;
		this.total = total;
	}
	
	@Override
	public void close() throws IOException {
		target.close();
		// OutputStream's own close and flush do nothing, so the target's call is the one that
		// matters.
		super.close();
	}
	
	@Override
	public void flush() throws IOException {
		target.flush();
		super.flush();
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		target.write(buffer);
        listener.onProgress(bytesWritten += buffer.length, total);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		target.write(buffer, offset, count);
		// Adds count, capped at the array length: writing 100 bytes from an 8192-byte buffer adds
		// 100.
		if (count < buffer.length) bytesWritten += count;
		else bytesWritten += buffer.length;
        listener.onProgress(bytesWritten, total);
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		target.write(oneByte);
        // Pre-increment, so the listener sees a count that includes this byte.
        listener.onProgress(++bytesWritten, total);
	}
	
}
