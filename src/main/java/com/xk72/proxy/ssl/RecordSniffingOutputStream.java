package com.xk72.proxy.ssl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Shows every byte written to a record parser. */
final class RecordSniffingOutputStream extends FilterOutputStream {
    private final SSLRecordParser parser;

    RecordSniffingOutputStream(OutputStream out, SSLRecordParser parser) {
        super(out);
        this.parser = parser;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        parser.onData(b, off, len);
        out.write(b, off, len);
    }
}
