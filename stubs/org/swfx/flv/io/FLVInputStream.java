// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the FLV viewer calls.
package org.swfx.flv.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FLVInputStream extends DataInputStream {

    public FLVInputStream(InputStream in) {
        super(in);
    }

    /** 24位大端无符号整数 */
    public int readUI24() throws IOException {
        return (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }
}
