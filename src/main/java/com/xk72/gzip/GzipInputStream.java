package com.xk72.gzip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes a gzip body (Content-Encoding: gzip), members one after another, reading in large blocks.
 */
public class GzipInputStream extends GZIPInputStream {

    public GzipInputStream(InputStream in) throws IOException {
        // An 8192-byte input buffer instead of the GZIPInputStream default of 512.
        super(in, 8192);
    }
}
