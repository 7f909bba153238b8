/*
 * Wraps an already open InputStream as a StreamSource that can be opened once and is not seekable.
 * A second open or a non-zero skip is reported, but the same stream is still returned from its
 * current position. Release closes the stream only if it was never handed out.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamSource extends StreamSource {
    private InputStream stream;
    private boolean opened;

    public InputStreamSource(InputStream stream, long length) {
        this.stream = stream;
        this.opened = false;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public InputStream open(long skip) throws FileException {
        // A second call is reported, but the same stream is still returned.
        if (opened)
            AssertUtils.reportUnreachable("open called twice");

        // The wrapped stream can only be handed out from its start
        if (skip > 0) {
            ReportBuilder _report = Reporter.create();
            _report.setName("offset > 0");
            _report.withStackTrace();
            _report.send();
        }
        // Marking the stream as opened hands ownership to the caller, so release no longer closes
        // it.
        opened = true;
        return stream;
    }

    @Override
    public void release() {
        // Once handed out, the caller owns the stream
        if (!opened) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
