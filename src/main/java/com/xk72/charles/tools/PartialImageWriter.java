/*
 * Writes the body of a partial response into a file, starting at the offset given by the
 * response's Content-Range header. The constructor opens the file and seeks to that offset, and
 * each write continues from the current position. For Content-Range: bytes 1000-1999/5000, the
 * first body byte lands at offset 1000.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.proxy.ProxyEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;

final class PartialImageWriter extends ResponseImageWriter {

    private RandomAccessFile file;

    public PartialImageWriter(ProxyEvent event, File target) throws IOException {
        super((byte) 0);
        // Mode rw opens the file for reading and writing and creates it if absent; bytes outside
        // the written range keep their existing contents.
        file = new RandomAccessFile(target, "rw");
        // seek to the position indicated by the responses Content-Range field
        String rangeHeader = event.getResponseHeader().getField("Content-Range");
        if(rangeHeader == null) {
            throw new IOException("部分响应缺少Content-Range头");
        }
        try {
            FormUtils range = FormUtils.parseContentRange(rangeHeader);
            file.seek(range.getStart());
        }
        catch(ParseException e2) {
            throw new IOException("部分响应内容范围头格式不正确: " + e2.getMessage());
        }
    }

    @Override
    public final void write(byte[] buffer, int length) throws IOException {
        file.write(buffer, 0, length);
    }

    @Override
    public final void close() throws IOException {
        file.close();
    }
}
