package com.xk72.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * 用于HTTP "deflate" 编码的 Inflater: 跳过2字节zlib头, 其后按原始deflate解压, 不检查结尾的
 * Adler-32。调用方在原始deflate数据前补一个合成的zlib头, 因此两种写法都能解出。
 */
public class DeflateInflater extends Inflater {

    private final Inflater raw = new Inflater(true);
    /**
     * Header bytes still to drop; they may arrive split over several setInput calls.
     */
    private int headerLeft = 2;

    @Override
    public void setInput(byte[] input, int off, int len) {
        // E.g. a first setInput of 1 byte drops it and leaves 1 byte to drop from the next call.
        int skip = Math.min(headerLeft, len);
        headerLeft -= skip;
        raw.setInput(input, off + skip, len - skip);
    }

    @Override
    public int inflate(byte[] output, int off, int len) throws DataFormatException {
        return raw.inflate(output, off, len);
    }

    @Override
    public boolean needsInput() {
        // Asks for more input while header bytes remain, whatever the raw inflater holds.
        return headerLeft > 0 || raw.needsInput();
    }

    @Override
    public boolean needsDictionary() {
        return raw.needsDictionary();
    }

    @Override
    public boolean finished() {
        return raw.finished();
    }

    @Override
    public int getRemaining() {
        return raw.getRemaining();
    }

    @Override
    public long getBytesRead() {
        // Counts the skipped header too, e.g. 100 raw bytes read after the header gives 102.
        return raw.getBytesRead() + 2 - headerLeft;
    }

    @Override
    public long getBytesWritten() {
        return raw.getBytesWritten();
    }

    @Override
    public void reset() {
        raw.reset();
        headerLeft = 2;
    }

    @Override
    public void end() {
        raw.end();
        // Frees both the inner raw inflater and this one.
        super.end();
    }
}
