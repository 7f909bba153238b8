package com.velvatra.ezfiles.filesystem;

import android.os.ParcelFileDescriptor;

import com.velvatra.ezfiles.exception.FileException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content read from an open file descriptor, for shared content whose length is not known. The
 * stream closes the descriptor when it is closed; a source whose stream was never handed out
 * closes it on release.
 */
public class ParcelFileSource extends StreamSource {
    private final ParcelFileDescriptor descriptor;
    private boolean opened;

    public ParcelFileSource(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public InputStream open(long position) throws FileException {
        ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        opened = true;
        if (position > 0) {
            try {
                in.getChannel().position(position);
            } catch (IOException e) {
                StreamUtils.closeQuietly(in);
                throw new FileException(e);
            }
        }
        return in;
    }

    @Override
    public void release() {
        if (!opened) {
            try {
                descriptor.close();
            } catch (IOException e) {
            }
        }
    }
}
