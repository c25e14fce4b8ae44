package com.renleto.export;

/**
 * A body read from a session file, and whether it was stored with its content encoding removed.
 */
final class DecodedBody {
    final byte[] body;
    final boolean decoded;

    /**
     * Holds the array as given; both fields are final and package-visible.
     */
    DecodedBody(byte[] body, boolean decoded) {
        this.body = body;
        this.decoded = decoded;
    }
}
