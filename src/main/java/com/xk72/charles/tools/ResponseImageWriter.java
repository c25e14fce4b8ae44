package com.xk72.charles.tools;

import java.io.IOException;

/** Writes a mirrored response body to its file as it arrives. */
abstract class ResponseImageWriter {

    /** The byte only matches the subclasses' calls; it carries nothing. */
    ResponseImageWriter(byte unused) {
    }

    /**
     * Writes the first length bytes of buffer.
     */
    public abstract void write(byte[] buffer, int length) throws IOException;

    public abstract void close() throws IOException;

    /** Called when the whole body has been received. */
    public void finish() throws IOException {
        // By default finishing just closes the writer. A subclass may do more before the file is
        // complete.
        close();
    }
}
