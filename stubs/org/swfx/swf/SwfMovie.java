// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the SWF viewer calls.
package org.swfx.swf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 读取SWF的标记序列, 直到End标记。字体标记(10/48/75)被解析, 其余只记代码和长度。
 * 数据中途结束时抛出 EOFException, 已读到的标记仍可取得。
 */
public class SwfMovie {

    private final SwfHeader header = new SwfHeader();
    private final Tags tags = new Tags();

    public void parse(InputStream in) throws IOException {
        DataInputStream din = header.readHeader(in);
        tags.list.clear();
        while (true) {
            int codeAndLength = Short.toUnsignedInt(Short.reverseBytes(din.readShort()));
            int code = codeAndLength >> 6;
            int length = codeAndLength & 0x3f;
            if (length == 0x3f) {
                length = Integer.reverseBytes(din.readInt());
            }
            if (code == 0) {
                return;
            }
            if (length < 0) {
                throw new IOException("标记长度无效: " + length);
            }
            if (code == 10 || code == 48 || code == 75) {
                byte[] data = new byte[length];
                din.readFully(data);
                tags.list.add(code == 10 ? new AnonymousFontTag(length, data) : new FontTag(code, length, data));
            } else {
                din.skipNBytes(length);
                tags.list.add(new SwfTag(code, length));
            }
        }
    }

    public SwfHeader getHeader() {
        return header;
    }

    public Tags getTags() {
        return tags;
    }

    public static final class Tags {

        private final List<SwfTag> list = new ArrayList<>();

        public List<SwfTag> asList() {
            return Collections.unmodifiableList(list);
        }
    }
}
