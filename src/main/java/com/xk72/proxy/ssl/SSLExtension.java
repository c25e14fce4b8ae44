package com.xk72.proxy.ssl;

/**
 * A TLS hello extension as seen on the wire: its type and raw data.
 */
public final class SSLExtension {
    /**
     * TLS extension type code, two bytes on the wire (0 to 65535).
     */
    private final int type;
    private final byte[] data;

    public SSLExtension(int type, byte[] data) {
        this.type = type;
        // The array is kept as given, not copied; getData returns this same array.
        this.data = data;
    }

    public final int getType() {
        return type;
    }

    public final byte[] getData() {
        return data;
    }
}
