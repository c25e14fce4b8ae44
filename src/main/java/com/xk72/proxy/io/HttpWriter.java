package com.xk72.proxy.io;

import com.xk72.proxy.Fields;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output stream for HTTP messages: heads, strings and bytes, counting what it writes.
 */
public class HttpWriter extends FilterOutputStream {

    private long bytesWritten;

    public HttpWriter(OutputStream out) {
        super(out);
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    @Override
    public void write(int b) throws IOException {
        // Each byte is counted once, here or in the array write, which goes to out directly rather
        // than one byte at a time.
        out.write(b);
        bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        bytesWritten += len;
    }

    /** Writes the head (first line, fields, empty line); flushes when flush is true. */
    public void writeHeaders(Fields fields, boolean flush) throws IOException {
        // write(byte[]) passes through write(b, 0, len), so the head is counted.
        write(fields.toByteArray());
        if (flush) {
            flush();
        }
    }

    /** Writes the string as UTF-8. */
    public void writeString(String s) throws IOException {
        write(s.getBytes(StandardCharsets.UTF_8));
    }
}
