// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the SWF viewer calls.
package org.swfx.swf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** DefineFont(代码10): 没有名称, 字形数由偏移表第一项得出 */
public class AnonymousFontTag extends SwfTag {

    private final int glyphCount;

    AnonymousFontTag(int length, byte[] data) {
        super(10, length);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        glyphCount = data.length >= 4 ? Short.toUnsignedInt(b.getShort(2)) / 2 : 0;
    }

    public int getGlyphCount() {
        return glyphCount;
    }
}
