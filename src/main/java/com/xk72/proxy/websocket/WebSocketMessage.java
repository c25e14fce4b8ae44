package com.xk72.proxy.websocket;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * One WebSocket message (all its fragments joined, extensions decoded) or control frame.
 */
public class WebSocketMessage {

    /** The side that sent the message. */
    public enum Source {
        CLIENT, SERVER
    }

    public enum Type {
        TEXT("文本"), BINARY("二进制"), ENCODED_TEXT("文本 (已编码)"), ENCODED_BINARY("二进制 (已编码)"),
        CLOSE("关闭"), PING("Ping"), PONG("Pong"), UNKNOWN("未知"), UNKNOWN_CONTROL("未知控制帧");

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final Source source;
    private final Date start;
    private final Date end;
    private final Type type;
    private final byte[] content;

    public WebSocketMessage(Source source, Date start, Date end, Type type, byte[] content) {
        this.source = source;
        this.start = start;
        this.end = end;
        this.type = type;
        this.content = content;
    }

    public Source getSource() {
        return source;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public Type getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Text messages as text; a close frame as its code and reason; anything else as hex bytes.
     */
    public String getStringContent() {
        // Only TEXT is decoded as UTF-8; ENCODED_TEXT and every other type fall through to hex.
        if (type == Type.TEXT) {
            return new String(content, StandardCharsets.UTF_8);
        }
        // A close payload is a 2-byte big-endian status code, e.g. 0x03 0xE8 gives "1000", then an
        // optional UTF-8 reason; a shorter one is shown as hex.
        if (type == Type.CLOSE && content.length >= 2) {
            int code = ((content[0] & 0xff) << 8) | (content[1] & 0xff);
            return code + (content.length > 2 ? " " + new String(content, 2, content.length - 2, StandardCharsets.UTF_8) : "");
        }
        StringBuilder sb = new StringBuilder(content.length * 3);
        for (byte b : content) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking each nibble keeps negative bytes correct, e.g. (byte) 0xAB gives "ab"; empty
            // content gives "".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
