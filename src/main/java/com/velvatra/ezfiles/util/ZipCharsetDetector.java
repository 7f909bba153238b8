/*
 * Finds the end-of-central-directory record in the file's tail, reads the whole central directory
 * it points to, and walks its entry headers in order. Every name without the UTF-8 flag must
 * decode strictly as UTF-8; the first that fails, like a missing record, a Zip64 marker or a
 * directory outside the file, ends in fallback. Names that all pass, including an archive with no
 * entries, give UTF-8.
 */
package com.velvatra.ezfiles.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Picks the charset for the entry names of a zip archive before it is opened.
 * Names flagged as UTF-8 (general purpose bit 11), or whose bytes all decode as UTF-8, give UTF-8;
 * otherwise the charset of the current locale (LocaleCharsetResolver), else the zip default CP437.
 */
public class ZipCharsetDetector {

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    /**
     * Size of the end record with an empty comment; the comment adds at most MAX_COMMENT bytes,
     * which bounds how far from the end the record can start.
     */
    private static final int EOCD_MIN_SIZE = 22;
    private static final int MAX_COMMENT = 0xFFFF;

    public static Charset detect(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return detect(raf.getChannel());
        } catch (IOException e) {
            return fallback();
        }
    }

    /** The descriptor stays open: the caller reads the archive through it afterwards. */
    public static Charset detect(FileDescriptor fd) {
        try {
            // Reads go by absolute position, so the descriptor's own file position is not moved.
            return detect(new FileInputStream(fd).getChannel());
        } catch (IOException e) {
            return fallback();
        }
    }

    private static Charset detect(FileChannel channel) throws IOException {
        long size = channel.size();
        if (size < EOCD_MIN_SIZE) {
            return fallback();
        }
        // E.g. a 100-byte file reads all 100 bytes, while a large file reads only its last 65557.
        int tailLength = (int) Math.min(size, EOCD_MIN_SIZE + MAX_COMMENT);
        ByteBuffer tail = read(channel, size - tailLength, tailLength);
        int eocd = -1;
        // Scans backward from the last offset where a whole 22-byte record fits, so the record
        // nearest the end wins; for a 100-byte tail the first check is at offset 78.
        for (int i = tailLength - EOCD_MIN_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == EOCD_SIGNATURE) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            return fallback();
        }
        // Masked to unsigned, since these four-byte fields can exceed Integer.MAX_VALUE.
        long centralSize = tail.getInt(eocd + 12) & 0xFFFFFFFFL;
        long centralOffset = tail.getInt(eocd + 16) & 0xFFFFFFFFL;
        // All ones is the Zip64 marker, whose real values live elsewhere; those, and a directory
        // reaching past the file end, are not read.
        if (centralSize == 0xFFFFFFFFL || centralOffset == 0xFFFFFFFFL
                || centralOffset + centralSize > size || centralSize > Integer.MAX_VALUE) {
            return fallback();
        }
        // read can return fewer bytes at the end of the file; limit() then marks how much arrived
        // and the walk below stays within it.
        ByteBuffer central = read(channel, centralOffset, (int) centralSize);
        // REPORT makes decode throw on any invalid byte sequence instead of replacing it.
        CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        int pos = 0;
        // 46 is the fixed size of a central header; the walk stops at a shorter remainder or at
        // bytes that do not start a header.
        while (pos + 46 <= central.limit() && central.getInt(pos) == CENTRAL_SIGNATURE) {
            int flags = central.getShort(pos + 8) & 0xFFFF;
            int nameLength = central.getShort(pos + 28) & 0xFFFF;
            int extraLength = central.getShort(pos + 30) & 0xFFFF;
            int commentLength = central.getShort(pos + 32) & 0xFFFF;
            if (pos + 46 + nameLength > central.limit()) {
                break;
            }
            // Bit 11 set means the name is declared UTF-8 and needs no test.
            if ((flags & 0x0800) == 0) {
                // The duplicate shares the bytes but has its own position and limit, so central's
                // are left as they are.
                ByteBuffer name = central.duplicate();
                name.position(pos + 46);
                name.limit(pos + 46 + nameLength);
                try {
                    // reset clears any state left by the previous name.
                    utf8.reset();
                    utf8.decode(name);
                } catch (CharacterCodingException e) {
                    return fallback();
                }
            }
            // Skips the fixed header and the name, extra and comment fields to reach the next
            // header.
            pos += 46 + nameLength + extraLength + commentLength;
        }
        return Charset.forName("UTF-8");
    }

    private static ByteBuffer read(FileChannel channel, long position, int length) throws IOException {
        // Zip fields are little-endian.
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // A negative count means end of file and ends the loop with the buffer only partly
            // filled.
            if (channel.read(buffer, position + buffer.position()) < 0) {
                break;
            }
        }
        buffer.flip();
        return buffer;
    }

    private static Charset fallback() {
        // The locale's charset when LocaleCharsetResolver names one; otherwise Cp437 where
        // supported, else ISO-8859-1.
        String name = LocaleCharsetResolver.resolve();
        if (name != null) {
            return Charset.forName(name);
        }
        return Charset.isSupported("Cp437") ? Charset.forName("Cp437") : Charset.forName("ISO-8859-1");
    }
}
