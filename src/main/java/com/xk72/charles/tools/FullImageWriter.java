package com.xk72.charles.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a whole (200) response body to a new file. */
final class FullImageWriter extends ResponseImageWriter {
    private final OutputStream out;

    FullImageWriter(File file) throws IOException {
        // The byte carries nothing; see ResponseImageWriter.
        super((byte) 0);
        // Creates or truncates the file. The stream stays open until close.
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public void write(byte[] buffer, int length) throws IOException {
        out.write(buffer, 0, length);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
