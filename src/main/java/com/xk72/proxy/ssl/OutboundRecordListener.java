package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

/**
 * Records what the proxy offers the server in its ClientHello, and the handshake size.
 */
final class OutboundRecordListener implements SSLRecordParser.Listener {
    private final ProxyEvent event;

    OutboundRecordListener(SSLRemoteConnection connection, ProxyEvent event) {
        this.event = event;
    }

    @Override
    public void onRecord(int type, byte[] body) {
        if (type != 22) {
            return;
        }
        event.setRequestHandshakeSize(event.getRequestHandshakeSize() + body.length + 5);
        if (body.length > 0 && body[0] == 1) {
            try {
                ClientHello hello = ClientHello.parse(body, 0, body.length);
                event.setProposedSslSessionID(hello.getSessionId());
                event.setProposedAlpnProtocols(hello.getAlpnProtocols());
                event.setProposedExtensions(hello.getExtensions());
            } catch (IllegalArgumentException e) {
                // not recorded
            }
        }
    }
}
