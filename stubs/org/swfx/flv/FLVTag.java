// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the FLV viewer calls.
package org.swfx.flv;

/**
 * 一个FLV标记: 类型(8 音频, 9 视频, 18 脚本数据)、时间戳(毫秒)。只保留脚本数据的内容。
 */
public class FLVTag {

    private final int type;
    private final int timestamp;
    private final int codecId;
    private final byte[] data;

    FLVTag(int type, int timestamp, int codecId, byte[] data) {
        this.type = type;
        this.timestamp = timestamp;
        this.codecId = codecId;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /** 视频标记数据第一个字节的低4位, 其他标记为 -1 */
    public int getCodecId() {
        return codecId;
    }

    /** 脚本数据标记的内容, 其他标记为 null */
    public byte[] getData() {
        return data;
    }
}
