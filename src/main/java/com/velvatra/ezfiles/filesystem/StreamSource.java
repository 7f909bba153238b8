package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.exception.FileException;

import java.io.InputStream;

/**
 * A source of content to be written by a provider: opens a new stream at a position. Seekable
 * sources can be opened at any offset, others only from the start.
 */
public abstract class StreamSource {

    public abstract InputStream open(long position) throws FileException;

    public InputStream open() throws FileException {
        return open(0);
    }

    public boolean isSeekable() {
        return false;
    }

    /** Frees what the source holds when its stream was never handed out. */
    public void release() {
    }
}
