package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;

/**
 * Bytes as a hex dump: offset, 16 bytes in hex, and the same bytes as ASCII ('.' for others).
 */
public class HexAsciiTextPane extends BetterTextArea {
    static final int BYTES_PER_LINE = 16;
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private byte[] bytes;

    public HexAsciiTextPane() {
        setFont(UIUtils.getFixedWidthFont());
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        setText(format(bytes));
        // Starts the view at offset 0 instead of where setText left the caret.
        setCaretPosition(0);
    }

    /** Byte offset shown at a text position, or -1 outside the hex and ASCII columns. */
    public int offsetAt(int position) {
        // 8 offset digits, 2 spaces, 16 × 3 hex characters, 1 space, 16 ASCII characters and a
        // newline, i.e. 76. This matches every line of format because short last lines are padded.
        int lineLength = 8 + 2 + BYTES_PER_LINE * 3 + 1 + BYTES_PER_LINE + 1;
        int line = position / lineLength, column = position % lineLength;
        int index;
        // Hex columns 10–57 hold 3 characters per byte, so column 13 is byte 1. The space after a
        // byte counts as that byte.
        if (column >= 10 && column < 10 + BYTES_PER_LINE * 3) {
            index = (column - 10) / 3;
        } else if (column >= 11 + BYTES_PER_LINE * 3 && column < 11 + BYTES_PER_LINE * 4) {
            index = column - 11 - BYTES_PER_LINE * 3;
        } else {
            return -1;
        }
        int offset = line * BYTES_PER_LINE + index;
        // Positions past the last byte of a short final line, or with no bytes set, give -1.
        return bytes != null && offset < bytes.length ? offset : -1;
    }

    public static String format(byte[] bytes) {
        // Null gives empty text. An empty array does too, since the loop never runs.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 5);
        for (int line = 0; line < bytes.length; line += BYTES_PER_LINE) {
            String offset = Integer.toHexString(line);
            // The offset is zero-padded to 8 hex digits, e.g. 16 gives "00000010".
            for (int i = offset.length(); i < 8; i++) {
                sb.append('0');
            }
            sb.append(offset).append("  ");
            for (int i = 0; i < BYTES_PER_LINE; i++) {
                if (line + i < bytes.length) {
                    int b = bytes[line + i] & 0xff;
                    sb.append(HEX[b >> 4]).append(HEX[b & 0xf]).append(' ');
                } else {
                    // Missing bytes on the last line are padded so the ASCII column and the line
                    // length stay fixed.
                    sb.append("   ");
                }
            }
            sb.append(' ');
            for (int i = 0; i < BYTES_PER_LINE; i++) {
                if (line + i < bytes.length) {
                    int b = bytes[line + i] & 0xff;
                    // Only 0x20–0x7e are shown as themselves.
                    sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append(' ');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
