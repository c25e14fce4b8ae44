package com.xk72.proxy.io;

import java.io.OutputStream;

/**
 * An output stream that drops everything written to it.
 */
public class DiscardOutputStream extends OutputStream {

    /**
     * Both writes ignore their arguments; nothing is checked or counted.
     */
    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
