package com.xk72.core;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads big-endian values and single bits (most significant bit first) from a stream. */
public class BitInputStream extends FilterInputStream {

    private int current;
    private int bitsLeft;

    public BitInputStream(InputStream in) {
        super(in);
    }

    private int nextByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /** Reads n (at most 32) bits as an unsigned value. */
    public int readBits(int n) throws IOException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            if (bitsLeft == 0) {
                current = nextByte();
                bitsLeft = 8;
            }
            bitsLeft--;
            value = (value << 1) | ((current >> bitsLeft) & 1);
        }
        return value;
    }

    public boolean readBoolean() throws IOException {
        return readBits(1) == 1;
    }

    public int readUnsignedByte() throws IOException {
        return readBits(8);
    }

    public int readUnsignedShort() throws IOException {
        return readBits(16);
    }

    public int readInt() throws IOException {
        return readBits(32);
    }

    /** Fills the whole array; throws EOFException when the stream ends first. */
    @Override
    public int read(byte[] b) throws IOException {
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) readBits(8);
        }
        return b.length;
    }

    public void skipFully(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            readBits(8);
        }
    }
}
