package com.elnera;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AMFInputStream extends DataInputStream {

    public AMFInputStream(InputStream in) {
        super(in);
    }

    /** 32位长度前缀的UTF-8字符串(长字符串与XML) */
    public static String readLongString(DataInput in) throws IOException {
        // The 32-bit length is treated as unsigned, and readBytes rejects anything above
        // Integer.MAX_VALUE - 16.
        return new String(readBytes(in, in.readInt() & 0xffffffffL), StandardCharsets.UTF_8);
    }

    /** 分块读取, 损坏的长度不会先分配巨大的数组 */
    static byte[] readBytes(DataInput in, long length) throws IOException {
        if (length > Integer.MAX_VALUE - 16) {
            throw new AMFException("长度无效: " + length);
        }
        // At most 64 KiB is read at a time, so a false length hits end of stream before much
        // memory is committed. A length of 0 returns an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(length, 65536));
        byte[] buf = new byte[(int) Math.min(length, 65536)];
        for (long left = length; left > 0; ) {
            int n = (int) Math.min(left, buf.length);
            in.readFully(buf, 0, n);
            out.write(buf, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }
}
