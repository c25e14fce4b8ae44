package com.xk72.proxy.ssl;

import java.io.ByteArrayOutputStream;

/**
 * Splits a raw TLS byte stream into records and hands each handshake or alert record to a listener;
 * application data is skipped without being kept.
 */
final class SSLRecordParser {
    /**
     * Called from within onData, once per complete record of type 20, 21 or 22, with the body
     * minus its 5-byte header.
     */
    interface Listener {
        void onRecord(int type, byte[] body);
    }

    private final Listener listener;
    private final byte[] head = new byte[5];
    private int headLength;
    private int remaining;
    private ByteArrayOutputStream body;
    private boolean active = true;

    SSLRecordParser(Listener listener) {
        this.listener = listener;
    }

    void onData(byte[] b, int off, int len) {
        while (active && len > 0) {
            // The header is collected byte by byte, so a header split across onData calls still
            // parses.
            if (headLength < 5) {
                head[headLength++] = b[off++];
                len--;
                if (headLength == 5) {
                    int type = head[0] & 0xFF;
                    // Types outside 20 to 23 mean the stream is not TLS; all later input is
                    // ignored.
                    if (type < 20 || type > 23) {
                        // not TLS after all
                        active = false;
                        return;
                    }
                    // Bytes 3 and 4 hold the big-endian body length, e.g. 0x01 0x00 gives 256.
                    remaining = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
                    // Application data (23) gets no buffer, so its bytes are counted off but never
                    // kept.
                    body = type == 23 ? null : new ByteArrayOutputStream(remaining);
                    // An empty record has to finish here, because the body loop below never runs
                    // for it.
                    if (remaining == 0) {
                        finish();
                    }
                }
                continue;
            }
            int n = Math.min(len, remaining);
            if (body != null) {
                body.write(b, off, n);
            }
            off += n;
            len -= n;
            remaining -= n;
            if (remaining == 0) {
                finish();
            }
        }
    }

    private void finish() {
        if (body != null) {
            listener.onRecord(head[0] & 0xFF, body.toByteArray());
        }
        // Ready for the next record header, which may follow in the same buffer.
        headLength = 0;
        body = null;
    }
}
