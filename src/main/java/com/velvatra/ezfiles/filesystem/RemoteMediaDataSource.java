/*
 * Lets Android's MediaDataSource read a FileItem at random positions through one buffered stream
 * opened by ThumbnailSource.openInputStreamAt. streamPosition is the file offset of the next byte
 * the stream will return, and markPosition is the offset of the stream's mark. readAt uses them to
 * skip forward, rewind within the buffered window, or reopen at the requested offset, and then
 * fills the caller's buffer. close drops the stream, so the next readAt opens a new one.
 */
package com.velvatra.ezfiles.filesystem;

import android.media.MediaDataSource;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class RemoteMediaDataSource extends MediaDataSource {
    private static final Logger LOG = Logger.getLogger("FileManager.RemoteMediaDataSource");
    private ThumbnailSource fileSystem;
    private FileItem source;
    private Cancellable task;
    private long streamPosition;
    private long markPosition;
    private ResettableStream stream;
    private int openCount;

    public RemoteMediaDataSource(ThumbnailSource thumbnails, FileItem src, Cancellable backgroundTask) {
        this.fileSystem = thumbnails;
        this.source = src;
        this.task = backgroundTask;
    }

    /**
     * Exposes BufferedInputStream's protected markpos and pos, so the mark can be set again at the
     * start of the current buffer after the stream has dropped it.
     */
    static class ResettableStream extends BufferedInputStream {
        public ResettableStream(InputStream in, int size) {
            super(in, size);
        }

        boolean isMarked() {
            return markpos >= 0;
        }

        int markCurrentPosition() {
            if (markpos < 0) {
                markpos = 0;
                return pos;
            }
            return -1;
        }
    }

    private void updateMarkPosition() {
        if (stream == null) {
            return;
        } else {
            if (stream.isMarked()) {
                return;
            }
            int mpos = stream.markCurrentPosition();
            if (mpos >= 0) {
                // pos counts bytes past the buffer start, so with streamPosition 200000 and pos
                // 5000, the new mark sits at offset 195000.
                markPosition = streamPosition - mpos;
            }
        }
    }

    private void skipBytes(long bytesToSkip) throws IOException {
        long totalSkipped = 0;
        int skipZero = 0;
        while (true) {
            // The loop ends once the target is reached or skip returns a negative value, and more
            // than 10 zero results in a row stop it with an IOException.
            long skipped = stream.skip(bytesToSkip - totalSkipped);
            if (skipped < 0) {
                break;
            } else if (skipped == 0) {
                skipZero++;
                if (skipZero > 10) {
                    throw new IOException("Too many skip zero");
                }
            } else {
                skipZero = 0;
            }
            totalSkipped += skipped;
            if (totalSkipped >= bytesToSkip) {
                break;
            }
        }
        streamPosition += bytesToSkip;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    @Override
    public long getSize() throws IOException {
        return source.getSize();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (task != null && task.isCancelled()) {
            throw new IOException("cancelled");
        }
        try {
            // The window is 9 * 16384 = 147456 bytes, the same size as the buffer and the mark
            // limit.
            if (stream != null && position > streamPosition && (position - streamPosition) < 9 * 16384) {
                // Short forward seek: skip within the open stream
                skipBytes(position - streamPosition);
                updateMarkPosition();
            } else if (stream != null && position < streamPosition && position >= markPosition && stream.isMarked()) {
                // Backward seek inside the marked range: rewind and skip
                stream.reset();
                streamPosition = markPosition;
                // For example, with markPosition 1000, streamPosition 5000 and a request at 3000,
                // the stream rewinds to 1000 and skips 2000.
                skipBytes(position - markPosition);
            } else if (streamPosition != position || stream == null) {
                // Otherwise reopen the stream at the requested position
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                openCount++;
                stream = new ResettableStream(fileSystem.openInputStreamAt(source, position), 16384 * 9);
                // Marking right after opening lets a later backward seek within the first 147456
                // bytes rewind instead of reopening.
                stream.mark(16384 * 9);
                streamPosition = position;
                markPosition = position;
            }

            // When the stream already sits at the requested position, none of the branches above
            // run and reading continues from there.
            int totalRead = 0;
            int read;
            do {
                read = stream.read(buffer, offset + totalRead, size - totalRead);
                if (read < 0) {
                    break;
                }
                totalRead += read;
            } while (totalRead < size);

            if (totalRead > 0) {
                streamPosition += totalRead;
                updateMarkPosition();
                return totalRead;
            }

            // Reaching here means nothing was read: -1 at the end of the stream, or 0 when size is
            // 0.
            return read;
        } catch (FileException e) {
            throw new IOException(e);
        }
    }
}
