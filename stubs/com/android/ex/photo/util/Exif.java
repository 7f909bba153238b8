/*
 * Stand-in for the AOSP photo viewer's EXIF reader (com.android.ex.photo), which Maven Central does
 * not serve. Reads the orientation tag of a JPEG's EXIF block with its own small parser, so that it
 * still answers where androidx ExifInterface gave up on the stream.
 */
package com.android.ex.photo.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Exif {
    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * The rotation in degrees (0, 90, 180 or 270) that the EXIF orientation asks for; 0 when the
     * stream has none. byteSize is the stream's length, or -1 when unknown.
     */
    public static int getOrientation(InputStream inputStream, long byteSize) {
        if (inputStream == null) {
            return 0;
        }
        try {
            DataInputStream in = new DataInputStream(inputStream);
            if (in.readUnsignedShort() != 0xFFD8) {
                return 0;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                    return 0;
                }
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return 0;
                }
                byte[] segment = new byte[length];
                in.readFully(segment);
                if (marker == 0xFFE1 && length > 14 && segment[0] == 'E' && segment[1] == 'x'
                        && segment[2] == 'i' && segment[3] == 'f') {
                    return toDegrees(readOrientation(segment, 6));
                }
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static int readOrientation(byte[] b, int tiff) {
        boolean little = b[tiff] == 'I';
        int ifd = tiff + read(b, tiff + 4, 4, little);
        int count = read(b, ifd, 2, little);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (read(b, entry, 2, little) == TAG_ORIENTATION) {
                return read(b, entry + 8, 2, little);
            }
        }
        return 1;
    }

    private static int read(byte[] b, int offset, int size, boolean little) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            int v = b[offset + (little ? size - 1 - i : i)] & 0xFF;
            value = (value << 8) | v;
        }
        return value;
    }

    private static int toDegrees(int orientation) {
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
