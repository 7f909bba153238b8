package com.velvatra.ezfiles.filesystem;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Base of the provider streams that wrap another stream (SFTP channel streams, progress
 * counting): every call goes to the wrapped stream unless a subclass changes it.
 */
public class FileInputBase extends FilterInputStream {

    public FileInputBase(InputStream in) {
        super(in);
    }
}
