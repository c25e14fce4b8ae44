// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the FLV viewer calls.
package org.swfx.flv;

import java.io.IOException;

import org.swfx.flv.io.FLVInputStream;

/**
 * FLV文件头: "FLV", 版本, 标志(0x04 音频, 0x01 视频), 数据偏移。
 */
public class FLVHeader {

    private int version;
    private int flags;
    private long dataOffset;

    public static boolean matchesSignature(byte[] bytes) {
        return bytes != null && bytes.length >= 3 && bytes[0] == 'F' && bytes[1] == 'L' && bytes[2] == 'V';
    }

    void read(FLVInputStream in) throws IOException {
        byte[] signature = new byte[3];
        in.readFully(signature);
        if (!matchesSignature(signature)) {
            throw new IOException("不是FLV数据");
        }
        version = in.readUnsignedByte();
        flags = in.readUnsignedByte();
        dataOffset = in.readInt() & 0xffffffffL;
        in.skipNBytes(Math.max(0, dataOffset - 9));
    }

    public int getVersion() {
        return version;
    }

    public boolean hasAudio() {
        return (flags & 0x04) != 0;
    }

    public boolean hasVideo() {
        return (flags & 0x01) != 0;
    }
}
