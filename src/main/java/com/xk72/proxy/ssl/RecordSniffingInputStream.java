package com.xk72.proxy.ssl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Shows every byte read to a record parser. */
final class RecordSniffingInputStream extends FilterInputStream {
    private final SSLRecordParser parser;

    RecordSniffingInputStream(InputStream in, SSLRecordParser parser) {
        super(in);
        this.parser = parser;
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        if (c >= 0) {
            parser.onData(new byte[]{(byte) c}, 0, 1);
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            parser.onData(b, off, n);
        }
        return n;
    }
}
