package com.elnera;

import java.io.IOException;
import java.io.OutputStream;

public interface AMFSerializer {

    /**
     * AMFStreamSerializer flushes the stream when it is done but never closes it.
     */
    void serialize(AMFMessage message, OutputStream out) throws IOException;
}
