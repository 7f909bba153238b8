package com.velvatra.ezfiles.cache2;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads lines from a BufferedReader, keeping the current line until it is reset.
 */
public class LineReader {

    BufferedReader reader;

    /**
     * Create a LineReader from a BufferedReader.
     */
    public LineReader(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * When a Line is initially read, the String is stored here as the "pendingLine". The line is
     * not considered "read"  yet.
     */
    String pendingLine;

    /**
     * Marks the pending line as consumed; the next peekLine reads a new line.
     */
    public void reset() {
        pendingLine = null;
    }

    /**
     * Will return the same String if called multiple times for the same line, since a line is not
     * marked as consumed until the caller calls reset()
     */
    public String peekLine() throws IOException {
        // With no reader this always returns null, the same as end of input.
        if (reader == null) {
            return null;
        }
        if (pendingLine != null) {
            return pendingLine;
        }
        // At end of input readLine returns null, so pendingLine stays null and each later call
        // reads again.
        pendingLine = reader.readLine();
        return pendingLine;
    }
}
