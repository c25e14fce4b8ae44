package com.elnera;

import java.io.IOException;
import java.io.InputStream;

public interface AMFParser {

    /**
     * Failures are reported through IOException, which AMFException extends.
     */
    AMFMessage deserialize(InputStream in) throws IOException;
}
