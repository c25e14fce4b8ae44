package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body in the Unix compress format (Content-Encoding: compress): LZW with codes of 9 up
 * to 16 bits, packed low bit first, in groups of eight codes.
 */
public class CompressInputStream extends InputStream {

    private static final int CLEAR = 256;

    private final InputStream in;
    private final int maxBits;
    private final boolean blockMode;
    private final int[] prefixes;
    private final byte[] suffixes;
    private final byte[] stack;
    private int stackTop;
    private int tableSize;
    private int codeBits = 9;
    private int previousCode = -1;
    private long codesRead;
    private int bitBuffer;
    private int bitCount;

    public CompressInputStream(InputStream in) throws IOException {
        this.in = in;
        // The two magic bytes; anything else is not this format.
        if (in.read() != 0x1f || in.read() != 0x9d) {
            throw new IOException("不是compress格式的数据");
        }
        int flags = in.read();
        if (flags < 0) {
            throw new IOException("compress数据头不完整");
        }
        // Low five bits give the largest code width, the high bit block mode.
        maxBits = flags & 0x1f;
        blockMode = (flags & 0x80) != 0;
        if (maxBits < 9 || maxBits > 16) {
            throw new IOException("不支持的compress码宽: " + maxBits);
        }
        prefixes = new int[1 << maxBits];
        suffixes = new byte[1 << maxBits];
        stack = new byte[1 << maxBits];
        for (int i = 0; i < 256; i++) {
            prefixes[i] = -1;
            suffixes[i] = (byte) i;
        }
        // In block mode code 256 is CLEAR, so the first free entry is 257.
        tableSize = blockMode ? 257 : 256;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            if (stackTop == 0 && !decodeNext()) {
                break;
            }
            while (stackTop > 0 && n < len) {
                // The stack holds the string last byte first, so popping gives the bytes in order.
                b[off + n++] = stack[--stackTop];
            }
        }
        // -1 only when no byte came at all.
        return n == 0 && len > 0 ? -1 : n;
    }

    private int readCode() throws IOException {
        while (bitCount < codeBits) {
            int c = in.read();
            if (c < 0) {
                return -1;
            }
            // Low bit first. The buffer holds at most codeBits + 7 bits, 23 at most, so it fits in
            // an int.
            bitBuffer |= c << bitCount;
            bitCount += 8;
        }
        int code = bitBuffer & ((1 << codeBits) - 1);
        bitBuffer >>>= codeBits;
        bitCount -= codeBits;
        codesRead++;
        return code;
    }

    /** The writer pads each group of eight codes; the padding goes when the code width changes. */
    private void realign() throws IOException {
        // Example: after 13 codes at the old width, three more are read and dropped to reach 16.
        while (codesRead % 8 != 0) {
            if (readCode() < 0) {
                break;
            }
        }
        bitBuffer = 0;
        bitCount = 0;
    }

    /** Puts the next code's bytes on the stack; false at the end of the input. */
    private boolean decodeNext() throws IOException {
        int code = readCode();
        if (code < 0) {
            return false;
        }
        // CLEAR empties the table; the padding goes before the width drops back to 9.
        if (blockMode && code == CLEAR) {
            tableSize = 257;
            realign();
            codeBits = 9;
            previousCode = -1;
            return true;
        }
        boolean pending = false;
        // The code being defined now can come before it is added; it is then built from the
        // previous code.
        if (code == tableSize) {
            // the code being defined by this very step: previous string plus its own first byte
            if (previousCode == -1) {
                throw new IOException("无效的compress数据");
            }
            addEntry(previousCode, firstByte(previousCode));
            pending = true;
        } else if (code > tableSize) {
            throw new IOException("无效的compress码: " + code);
        }
        for (int c = code; c >= 0; c = prefixes[c]) {
            stack[stackTop++] = suffixes[c];
        }
        if (previousCode != -1 && !pending) {
            // stack[stackTop - 1] is the first byte of the current string, because the stack is
            // reversed.
            addEntry(previousCode, stack[stackTop - 1]);
        }
        previousCode = code;
        return true;
    }

    private byte firstByte(int code) {
        while (prefixes[code] >= 0) {
            code = prefixes[code];
        }
        return suffixes[code];
    }

    private void addEntry(int prefix, byte suffix) throws IOException {
        int limit = 1 << codeBits;
        // Once the table is full at maxBits, no more entries are added and the width stays.
        if (tableSize < limit) {
            prefixes[tableSize] = prefix;
            suffixes[tableSize] = suffix;
            tableSize++;
        }
        // Example: at 9 bits the width grows to 10 when the table reaches 512 entries.
        if (tableSize == limit && codeBits < maxBits) {
            realign();
            codeBits++;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
