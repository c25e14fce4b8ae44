package com.xk72.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian values of any bit width, most significant bit first, as packet headers lay
 * them out; byte reads continue from the current bit position.
 */
public class BitInputStream extends InputStream {
    private final InputStream in;
    /**
     * current is the byte being read; bitsLeft counts its unread low bits.
     */
    private int current;
    private int bitsLeft;

    public BitInputStream(InputStream in) {
        this.in = in;
    }

    /** The next n bits (n at most 31) as an unsigned number. */
    public int readBits(int n) throws IOException {
        int value = 0;
        // Bits are taken from the top of each byte: for 0xA5, readBits(3) gives 0b101 = 5 and
        // leaves 5 bits.
        for (int i = 0; i < n; i++) {
            if (bitsLeft == 0) {
                current = in.read();
                if (current < 0) {
                    throw new EOFException();
                }
                bitsLeft = 8;
            }
            bitsLeft--;
            value = (value << 1) | ((current >> bitsLeft) & 1);
        }
        return value;
    }

    /** One bit. */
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
        // Two 16-bit reads, since readBits holds at most 31 bits; a set top bit gives a negative
        // int.
        return (readBits(16) << 16) | readBits(16);
    }

    public void skipFully(long bytes) throws IOException {
        // Goes through read, so skipping follows the current bit position.
        for (long i = 0; i < bytes; i++) {
            if (read() < 0) {
                throw new EOFException();
            }
        }
    }

    @Override
    public int read() throws IOException {
        // On a byte boundary the byte is read straight through; otherwise its 8 bits span two
        // input bytes.
        if (bitsLeft == 0) {
            return in.read();
        }
        try {
            return readBits(8);
        } catch (EOFException e) {
            // End of stream inside a byte is returned as -1, as InputStream.read requires.
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
