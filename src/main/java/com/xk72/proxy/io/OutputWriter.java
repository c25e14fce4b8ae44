package com.xk72.proxy.io;

import java.io.OutputStream;

/**
 * The writer on a connection's output, client or remote.
 */
public class OutputWriter extends HttpWriter {

    public OutputWriter(OutputStream out) {
        super(out);
    }
}
