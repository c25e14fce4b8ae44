package com.xk72.charles.lib.multipart;

import java.util.Arrays;

/**
 * 可增长、可截短的字节缓冲, 解析时收集一个部分的正文。
 */
public final class ByteBuffer {

    private byte[] data = new byte[1024];
    private int length;

    public void reset() {
        // Capacity is kept for the next part.
        length = 0;
    }

    public void write(byte[] b, int off, int len) {
        if (length + len > data.length) {
            // The buffer doubles, or grows to fit when doubling is not enough. For example, 1024
            // bytes holding 1000 plus 100 more grows to 2048, and 5000 into an empty buffer grows
            // to 5000.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + len));
        }
        System.arraycopy(b, off, data, length, len);
        length += len;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        // This can only shorten; growing goes through write.
        if (length < 0 || length > this.length) {
            throw new IndexOutOfBoundsException("长度: " + length);
        }
        this.length = length;
    }

    public byte byteAt(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("索引: " + index);
        }
        return data[index];
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }
}
