// Stand-in for the org.swfx SWF/FLV library (no registry serves it): bit fields of SWF records.
package org.swfx.swf;

import java.io.DataInput;
import java.io.IOException;

/** 按位读取(高位在前); 每个记录从新的字节开始 */
final class SwfBits {

    private final DataInput in;
    private int current;
    private int left;

    SwfBits(DataInput in) {
        this.in = in;
    }

    int readUnsigned(int n) throws IOException {
        int v = 0;
        for (int i = 0; i < n; i++) {
            if (left == 0) {
                current = in.readUnsignedByte();
                left = 8;
            }
            v = (v << 1) | ((current >> --left) & 1);
        }
        return v;
    }

    int readSigned(int n) throws IOException {
        int v = readUnsigned(n);
        return n > 0 && n < 32 ? (v << (32 - n)) >> (32 - n) : v;
    }
}
