// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the FLV viewer calls.
package org.swfx.flv;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.swfx.flv.io.FLVInputStream;

/**
 * 读取FLV头和标记; 数据在标记中途结束时(只记录了部分正文)保留已读到的标记。
 */
public class FLVReader {

    private FLVHeader header;
    private final List<FLVTag> tags = new ArrayList<>();

    public void read(FLVInputStream in) throws IOException {
        header = new FLVHeader();
        header.read(in);
        tags.clear();
        try {
            in.readInt(); // PreviousTagSize0
            while (true) {
                int type = in.readUnsignedByte() & 0x1f;
                int size = in.readUI24();
                int timestamp = in.readUI24() | (in.readUnsignedByte() << 24);
                in.readUI24(); // StreamID
                int codecId = -1;
                byte[] data = null;
                if (type == 18) {
                    data = new byte[size];
                    in.readFully(data);
                } else if (type == 9 && size > 0) {
                    codecId = in.readUnsignedByte() & 0x0f;
                    in.skipNBytes(size - 1);
                } else {
                    in.skipNBytes(size);
                }
                tags.add(new FLVTag(type, timestamp, codecId, data));
                in.readInt(); // PreviousTagSize
            }
        } catch (EOFException e) {
            // 数据结束
        }
    }

    public FLVHeader getHeader() {
        return header;
    }

    public List<FLVTag> getTags() {
        return tags;
    }
}
