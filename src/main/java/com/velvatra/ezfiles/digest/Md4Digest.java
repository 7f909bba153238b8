/*
 * Computes MD4 hashes through the MessageDigest API. Bytes collect in a 64-byte buffer, and
 * processBlock mixes each full block into the four-word state. byteCount alone records how many
 * buffered bytes are pending. engineDigest appends padding and the bit length through the same
 * update path, outputs the state as 16 bytes, then resets so the instance can be reused.
 */
package com.velvatra.ezfiles.digest;

import java.security.MessageDigest;

/**
 * MD4 message digest.
 */
public class Md4Digest extends MessageDigest implements Cloneable {
    /**
     * Only the first byteCount % 64 entries hold pending data.
     */
    private byte[] buffer = new byte[64];
    /**
     * Total bytes fed since the last reset; mod 64 it is the write position in buffer, and times 8
     * it is the bit length written by engineDigest.
     */
    private long byteCount;
    private int[] state = new int[4];
    /**
     * Scratch words for the block being processed, rewritten on every call, so the copy
     * constructor does not carry it over.
     */
    private int[] x = new int[16];

    public Md4Digest() {
        super("MD4");
        // The field initialisers have already allocated the arrays, so the reset can fill them.
        engineReset();
    }

    @Override
    public Object clone() {
        return new Md4Digest(this);
    }

    private Md4Digest(Md4Digest orig) {
        // Copies state and buffer rather than sharing them, so later updates to either digest
        // never reach the other.
        this();
        this.state = orig.state.clone();
        this.buffer = orig.buffer.clone();
        this.byteCount = orig.byteCount;
    }

    /**
     * Adds the bits of c or d chosen by b, plus k, to a, then rotates left by s; int addition
     * wraps modulo 2^32.
     */
    private int roundF(int a, int b, int c, int d, int k, int s) {
        int a2 = ((c & b) | ((~b) & d)) + k + a;
        return (a2 << s) | (a2 >>> (32 - s));
    }

    /**
     * Same shape, using the bitwise majority of b, c and d plus a round constant.
     */
    private int roundG(int a, int b, int c, int d, int k, int s) {
        int a2 = (((b & (c | d)) | (c & d)) + k) + a + 1518500249;
        return (a2 << s) | (a2 >>> (32 - s));
    }

    /**
     * Same shape, using the XOR of b, c and d and its own constant.
     */
    private int roundH(int a, int b, int c, int d, int k, int s) {
        int a2 = ((b ^ c) ^ d) + k + a + 1859775393;
        return (a2 << s) | (a2 >>> (32 - s));
    }

    // Runs the three MD4 rounds over one 64-byte block starting at offset.
    private void processBlock(byte[] buf, int offset) {
        for (int b = 0; b < 16; b++) {
            // Builds each word lowest byte first; masking with 255 stops negative bytes from
            // sign-extending, so bytes 01 02 03 04 give 0x04030201.
            this.x[b] = (buf[offset] & 255) | ((buf[offset + 1] & 255) << 8) | ((buf[offset + 2] & 255) << 16) | ((buf[offset + 3] & 255) << 24);
            offset += 4;
        }
        int a = this.state[0];
        int b2 = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        // Each step yields a new value for one register, and that value becomes the first argument
        // four steps later; the numbered names replace in-place updates.
        int a2 = roundF(a, b2, c, d, this.x[0], 3);
        int d2 = roundF(d, a2, b2, c, this.x[1], 7);
        int c2 = roundF(c, d2, a2, b2, this.x[2], 11);
        int b3 = roundF(b2, c2, d2, a2, this.x[3], 19);
        int a3 = roundF(a2, b3, c2, d2, this.x[4], 3);
        int d3 = roundF(d2, a3, b3, c2, this.x[5], 7);
        int c3 = roundF(c2, d3, a3, b3, this.x[6], 11);
        int b4 = roundF(b3, c3, d3, a3, this.x[7], 19);
        int a4 = roundF(a3, b4, c3, d3, this.x[8], 3);
        int d4 = roundF(d3, a4, b4, c3, this.x[9], 7);
        int c4 = roundF(c3, d4, a4, b4, this.x[10], 11);
        int b5 = roundF(b4, c4, d4, a4, this.x[11], 19);
        int a5 = roundF(a4, b5, c4, d4, this.x[12], 3);
        int d5 = roundF(d4, a5, b5, c4, this.x[13], 7);
        int c5 = roundF(c4, d5, a5, b5, this.x[14], 11);
        int b6 = roundF(b5, c5, d5, a5, this.x[15], 19);
        int a6 = roundG(a5, b6, c5, d5, this.x[0], 3);
        int d6 = roundG(d5, a6, b6, c5, this.x[4], 5);
        int c6 = roundG(c5, d6, a6, b6, this.x[8], 9);
        int b7 = roundG(b6, c6, d6, a6, this.x[12], 13);
        int a7 = roundG(a6, b7, c6, d6, this.x[1], 3);
        int d7 = roundG(d6, a7, b7, c6, this.x[5], 5);
        int c7 = roundG(c6, d7, a7, b7, this.x[9], 9);
        int b8 = roundG(b7, c7, d7, a7, this.x[13], 13);
        int a8 = roundG(a7, b8, c7, d7, this.x[2], 3);
        int d8 = roundG(d7, a8, b8, c7, this.x[6], 5);
        int c8 = roundG(c7, d8, a8, b8, this.x[10], 9);
        int b9 = roundG(b8, c8, d8, a8, this.x[14], 13);
        int a9 = roundG(a8, b9, c8, d8, this.x[3], 3);
        int d9 = roundG(d8, a9, b9, c8, this.x[7], 5);
        int c9 = roundG(c8, d9, a9, b9, this.x[11], 9);
        int b10 = roundG(b9, c9, d9, a9, this.x[15], 13);
        int a10 = roundH(a9, b10, c9, d9, this.x[0], 3);
        int d10 = roundH(d9, a10, b10, c9, this.x[8], 9);
        int c10 = roundH(c9, d10, a10, b10, this.x[4], 11);
        int b11 = roundH(b10, c10, d10, a10, this.x[12], 15);
        int a11 = roundH(a10, b11, c10, d10, this.x[2], 3);
        int d11 = roundH(d10, a11, b11, c10, this.x[10], 9);
        int c11 = roundH(c10, d11, a11, b11, this.x[6], 11);
        int b12 = roundH(b11, c11, d11, a11, this.x[14], 15);
        int a12 = roundH(a11, b12, c11, d11, this.x[1], 3);
        int d12 = roundH(d11, a12, b12, c11, this.x[9], 9);
        int c12 = roundH(c11, d12, a12, b12, this.x[5], 11);
        int b13 = roundH(b12, c12, d12, a12, this.x[13], 15);
        int a13 = roundH(a12, b13, c12, d12, this.x[3], 3);
        int d13 = roundH(d12, a13, b13, c12, this.x[11], 9);
        int c13 = roundH(c12, d13, a13, b13, this.x[7], 11);
        int b14 = roundH(b13, c13, d13, a13, this.x[15], 15);
        // Adds the results onto the state from before the block, wrapping on overflow.
        this.state[0] = this.state[0] + a13;
        this.state[1] = this.state[1] + b14;
        this.state[2] = this.state[2] + c13;
        this.state[3] = this.state[3] + d13;
    }

    @Override
    public void engineReset() {
        // engineDigest also calls this, so every message starts from these words.
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.byteCount = 0;
        for (int i = 0; i < 64; i++) {
            this.buffer[i] = 0;
        }
    }

    @Override
    public void engineUpdate(byte input) {
        // The slot is read before the count is bumped; filling slot 63 completes a block, which is
        // hashed at once.
        int idx = (int) (this.byteCount % 64);
        this.byteCount++;
        this.buffer[idx] = input;
        if (idx == 63) {
            processBlock(this.buffer, 0);
        }
    }

    @Override
    public void engineUpdate(byte[] input, int offset, int len) {
        // Sums are widened to long so offset + len cannot overflow, and the check runs before
        // byteCount changes, so a rejected call leaves the state intact.
        if (offset < 0 || len < 0 || ((long) offset) + ((long) len) > ((long) input.length)) {
            ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException = new ArrayIndexOutOfBoundsException();
            throw arrayIndexOutOfBoundsException;
        }
        int bufferPos = (int) (this.byteCount % 64);
        this.byteCount += (long) len;
        // partLen is how many bytes complete the pending block.
        int partLen = 64 - bufferPos;
        int pos = 0;
        if (len >= partLen) {
            // Fill the pending block, then hash whole blocks straight from the input
            System.arraycopy(input, offset, this.buffer, bufferPos, partLen);
            processBlock(this.buffer, 0);
            // Hashes further full blocks straight from the input. Example: 10 pending and len 200
            // gives 54 to the buffer, then blocks at 54 and 118, and keeps 18 bytes, matching 210
            // % 64.
            while (partLen + 64 - 1 < len) {
                processBlock(input, offset + partLen);
                partLen += 64;
            }
            pos = partLen;
            bufferPos = 0;
        }
        // Keeps the remainder, which is the whole input when it does not fill the pending block.
        if (pos < len) {
            System.arraycopy(input, offset + pos, this.buffer, bufferPos, len - pos);
        }
    }

    @Override
    public byte[] engineDigest() {
        int bufferLen;
        int i = (int) (this.byteCount % 64);
        // Pads so the length mod 64 reaches 56: with 3 pending the pad is 53, so the total is 64;
        // with 60 pending it is 60, so the total is 128.
        if (i < 56) {
            bufferLen = 56 - i;
        } else {
            bufferLen = 120 - i;
        }
        byte[] temp = new byte[(bufferLen + 8)];
        // A single 1 bit, then the zeros that new arrays already hold.
        temp[0] = -128;
        for (int i2 = 0; i2 < 8; i2++) {
            // The bit length is read before the update below adds the padding to byteCount, and it
            // is written lowest byte first.
            temp[bufferLen + i2] = (byte) ((int) ((this.byteCount * 8) >>> (i2 * 8)));
        }
        // Ends exactly on a block boundary, so every pending byte is hashed.
        engineUpdate(temp, 0, temp.length);
        byte[] digest = new byte[16];
        for (int i3 = 0; i3 < 4; i3++) {
            for (int j = 0; j < 4; j++) {
                digest[(i3 * 4) + j] = (byte) (this.state[i3] >>> (j * 8));
            }
        }
        engineReset();
        return digest;
    }
}
