/*
 * Wraps an input stream so that transfers can be cancelled and report progress. Before each read
 * or skip the signal is checked; a cancelled signal throws an IOException whose cause is a
 * BareException. After each call that does not return -1, the running byte count goes up by the
 * amount read or skipped. That count starts at the given initial value and is reported to the
 * listener together with the fixed total.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FileInputBase
{
    InputStream input;
    Cancellable cancelSignal;
    ProgressCallback listener;
    /**
     * Starts at initBytes, so a resumed transfer reports cumulative progress. For example,
     * initBytes 1000 followed by a 500-byte read gives onProgress(1500, total).
     */
    long bytesRead;
    long totalBytes;

    public ProgressInputStream(InputStream in, long initBytes, long total, Cancellable signal, ProgressCallback listener) {
        super(in);
        bytesRead = initBytes;
        this.listener = listener;
        totalBytes = total;
        cancelSignal = signal;
    }

    @Override
    public int read() throws IOException
    {
        if (cancelSignal != null) {
            if (cancelSignal.isCancelled()) {
                // Read methods may only throw IOException, so the cancellation marker travels as
                // its cause.
                throw new IOException(new BareException());
            }
        }

        int result = super.read();
        if (result == -1) {
            return result;
        }

        ++bytesRead;
        if (listener != null) {
            listener.onProgress(bytesRead, totalBytes);
        }

        return result;
    }

    @Override
    public long skip(long byteCount) throws IOException
    {
        if (cancelSignal != null) {
            if (cancelSignal.isCancelled()) {
                throw new IOException(new BareException());
            }
        }

        long skip = in.skip(byteCount);
        if (skip == -1) {
            return skip;
        }

        bytesRead += skip;
        if (listener != null) {
            listener.onProgress(bytesRead, totalBytes);
        }

        return skip;
    }

    @Override
    public boolean markSupported()
    {
        // Without mark support, reset() cannot rewind, and bytes already counted can never be read
        // and counted a second time.
        return false;
    }

    @Override
    public int read(byte[] buf) throws IOException
    {
        if (cancelSignal != null) {
            if (cancelSignal.isCancelled()) {
                throw new IOException(new BareException());
            }
        }

        int count = super.read(buf);
        if (count == -1) {
            return count;
        }

        bytesRead += count;
        if (listener != null) {
            listener.onProgress(bytesRead, totalBytes);
        }

        return count;
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException
    {
        if (cancelSignal != null) {
            if (cancelSignal.isCancelled()) {
                throw new IOException(new BareException());
            }
        }

        int count = super.read(buf, offset, len);
        if (count == -1) {
            return count;
        }

        bytesRead += count;
        if (listener != null) {
            listener.onProgress(bytesRead, totalBytes);
        }

        return count;
    }
}
