package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.nio.ByteBuffer;

/**
 * Records what the server sends during the handshake: its size, the ServerHello extensions and a
 * fatal alert.
 */
final class InboundRecordListener implements SSLRecordParser.Listener {
    private final ProxyEvent event;

    InboundRecordListener(SSLRemoteConnection connection, ProxyEvent event) {
        this.event = event;
    }

    @Override
    public void onRecord(int type, byte[] body) {
        if (type == 22) {
            event.setResponseHandshakeSize(event.getResponseHandshakeSize() + body.length + 5);
            if (body.length > 40 && body[0] == 2) {
                try {
                    ByteBuffer b = ByteBuffer.wrap(body, 38, body.length - 38);
                    b.position(b.position() + (b.get() & 0xFF) + 3);
                    if (b.remaining() >= 2) {
                        event.setServerExtensions(ClientHello.readExtensions(b));
                    }
                } catch (RuntimeException e) {
                    // a malformed hello leaves the extensions unrecorded
                }
            }
        } else if (type == 21 && body.length == 2 && body[0] == 2) {
            event.setSslAlert(body[1]);
        }
    }
}
