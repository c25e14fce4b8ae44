// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the SWF viewer calls.
package org.swfx.swf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * DefineFont2(代码48)/DefineFont3(代码75): 名称、样式、标志、字形数、代码表字符,
 * 有布局信息时还有字距调整记录 {代码1, 代码2, 调整}。
 */
public class FontTag extends SwfTag {

    private String fontName = "";
    private int flags;
    private int glyphCount;
    private char[] characters = new char[0];
    private int[][] kerning;

    FontTag(int code, int length, byte[] data) {
        super(code, length);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            b.getShort(); // FontID
            flags = b.get() & 0xff;
            b.get(); // LanguageCode
            byte[] name = new byte[b.get() & 0xff];
            b.get(name);
            int end = name.length;
            while (end > 0 && name[end - 1] == 0) {
                end--;
            }
            fontName = new String(name, 0, end, StandardCharsets.UTF_8);
            glyphCount = Short.toUnsignedInt(b.getShort());
            boolean wideOffsets = (flags & 0x08) != 0;
            boolean wideCodes = (flags & 0x04) != 0;
            int tableStart = b.position();
            b.position(tableStart + glyphCount * (wideOffsets ? 4 : 2));
            int codeTableOffset = wideOffsets ? b.getInt() : Short.toUnsignedInt(b.getShort());
            b.position(tableStart + codeTableOffset);
            characters = new char[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                characters[i] = (char) (wideCodes ? Short.toUnsignedInt(b.getShort()) : b.get() & 0xff);
            }
            if ((flags & 0x80) != 0) {
                b.position(b.position() + 6 + glyphCount * 2); // Ascent, Descent, Leading, AdvanceTable
                for (int i = 0; i < glyphCount; i++) {
                    int nbits = (b.get(b.position()) & 0xff) >> 3;
                    b.position(b.position() + (5 + 4 * nbits + 7) / 8); // BoundsTable RECT
                }
                List<int[]> records = new ArrayList<>();
                for (int i = Short.toUnsignedInt(b.getShort()); i > 0; i--) {
                    int c1 = wideCodes ? Short.toUnsignedInt(b.getShort()) : b.get() & 0xff;
                    int c2 = wideCodes ? Short.toUnsignedInt(b.getShort()) : b.get() & 0xff;
                    records.add(new int[] {c1, c2, b.getShort()});
                }
                kerning = records.toArray(new int[0][]);
            }
        } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException e) {
            // 截断或损坏的标记: 保留已读到的内容
        }
    }

    public String getTagName() {
        return getCode() == 75 ? "DefineFont3" : "DefineFont2";
    }

    public String getFontName() {
        return fontName;
    }

    public String getStyle() {
        boolean bold = (flags & 0x01) != 0;
        boolean italic = (flags & 0x02) != 0;
        return bold ? (italic ? "Bold Italic" : "Bold") : (italic ? "Italic" : "Regular");
    }

    public String getFlags() {
        StringBuilder sb = new StringBuilder();
        String[] names = {"HasLayout", "ShiftJIS", "SmallText", "ANSI", "WideOffsets", "WideCodes"};
        for (int i = 0; i < names.length; i++) {
            if ((flags & (0x80 >> i)) != 0) {
                sb.append(sb.length() > 0 ? ", " : "").append(names[i]);
            }
        }
        return sb.toString();
    }

    public int getGlyphCount() {
        return glyphCount;
    }

    public char[] getCharacters() {
        return characters;
    }

    public int[][] getKerning() {
        return kerning;
    }
}
