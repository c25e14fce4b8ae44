package com.xk72.proxy.websocket;

/**
 * Undoes what one WebSocket extension did to a payload.
 */
public interface WebSocketExtensionCodec {

    /** A codec that changes nothing. */
    WebSocketExtensionCodec IDENTITY = new WebSocketExtensionCodec() {
        public byte[] decode(boolean rsv1, byte[] data) {
            return data;
        }

        // Consumes no bits, so e.g. 0x40 stays 0x40.
        public int decodeBits(int rsv) {
            return rsv;
        }
    };

    /** The payload decoded; rsv1 tells whether the frame or message had RSV1 set. */
    byte[] decode(boolean rsv1, byte[] data);

    /** The RSV bits (0x70 of the high nibble) left after decoding: the bits this codec consumed are cleared. */
    int decodeBits(int rsv);
}
