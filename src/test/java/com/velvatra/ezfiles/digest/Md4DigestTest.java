/*
 * Checks Md4Digest against fixed expected digests for three inputs: the empty input, "abc" passed
 * in one call, and an 80-digit string fed as two 40-byte updates. Each expectation covers only its
 * own input, so the same object must come back reset after each digest call.
 */
package com.velvatra.ezfiles.digest;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Md4DigestTest {
    /**
     * Two lowercase hex digits per byte; a negative byte prints as its low eight bits, so (byte)
     * -1 gives ff.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test
    public void digestsRfc1320Vectors() {
        Md4Digest md = new Md4Digest();
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", hex(md.digest()));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", hex(md.digest("abc".getBytes(StandardCharsets.US_ASCII))));
        byte[] longInput = "12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes(StandardCharsets.US_ASCII);
        md.update(longInput, 0, 40);
        md.update(longInput, 40, 40);
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", hex(md.digest()));
    }
}
