// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the SWF viewer calls.
package org.swfx.swf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * SWF文件头: 签名 FWS(未压缩)/CWS(zlib)/ZWS(LZMA), 版本, 文件长度, 然后(解压后的)
 * 帧尺寸、帧率和帧数。LZMA无法解压, 读到帧尺寸时报错。
 */
public class SwfHeader {

    private String compression;
    private int version;
    private long length;
    private SwfRect frameSize;
    private float frameRate;
    private int frameCount;

    public static boolean isSwf(InputStream in) throws IOException {
        byte[] b = in.readNBytes(3);
        return b.length == 3 && (b[0] == 'F' || b[0] == 'C' || b[0] == 'Z') && b[1] == 'W' && b[2] == 'S';
    }

    public void read(InputStream in) throws IOException {
        readHeader(in);
    }

    /** 读完文件头, 返回位于第一个标记处的(解压后的)流 */
    DataInputStream readHeader(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] sig = new byte[3];
        din.readFully(sig);
        if (sig[1] != 'W' || sig[2] != 'S') {
            throw new IOException("不是SWF数据");
        }
        version = din.readUnsignedByte();
        length = Integer.toUnsignedLong(Integer.reverseBytes(din.readInt()));
        switch (sig[0]) {
            case 'F':
                compression = "None";
                break;
            case 'C':
                compression = "zlib";
                din = new DataInputStream(new InflaterInputStream(in));
                break;
            case 'Z':
                compression = "LZMA";
                throw new IOException("不支持LZMA压缩的SWF");
            default:
                throw new IOException("不是SWF数据");
        }
        SwfBits bits = new SwfBits(din);
        int n = bits.readUnsigned(5);
        frameSize = new SwfRect(bits.readSigned(n), bits.readSigned(n), bits.readSigned(n), bits.readSigned(n));
        int fraction = din.readUnsignedByte();
        frameRate = din.readUnsignedByte() + fraction / 256f;
        frameCount = Short.toUnsignedInt(Short.reverseBytes(din.readShort()));
        return din;
    }

    public String getCompression() {
        return compression;
    }

    public int getVersion() {
        return version;
    }

    /** 未压缩的文件长度 */
    public long getLength() {
        return length;
    }

    public SwfRect getFrameSize() {
        return frameSize;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public int getFrameCount() {
        return frameCount;
    }
}
