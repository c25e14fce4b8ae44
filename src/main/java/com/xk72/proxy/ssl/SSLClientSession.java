package com.xk72.proxy.ssl;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectionInfo;
import com.xk72.proxy.io.WrappedSocket;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The client side of a decrypted connection: TLS with the client, as the server, over the plain
 * session (whose ClientHello was read ahead and put back).
 */
public final class SSLClientSession extends ClientSession {

    public SSLClientSession(SSLContext context, ClientSession session, ConnectionInfo info, ProxyEvent event) throws IOException {
        super(handshake(context, session, event));
        setConnection(session.getConnection());
    }

    private static SSLSocket handshake(SSLContext context, ClientSession session, ProxyEvent event) throws IOException {
        SSLContext imported = SSLContextFactory.importedServerContext(event.getHost());
        if (imported != null) {
            context = imported;
        }
        WrappedSocket plain = new WrappedSocket(session.getSocket(), session.getInput(), session.getOutputStream());
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, null, session.getSocket().getPort(), false);
        socket.setUseClientMode(false);
        // h2 when HTTP/2 is supported, else http/1.1; a client offering neither gets no ALPN at all
        boolean h2 = event.getContext() != null && event.getContext().isSupportsH2();
        socket.setHandshakeApplicationProtocolSelector((s, offered) -> h2 && offered.contains("h2") ? "h2"
                : offered.contains("http/1.1") ? "http/1.1" : "");
        socket.startHandshake();
        SSLSession ssl = socket.getSession();
        event.setClientSslProtocol(ssl.getProtocol());
        event.setClientCipherSuite(ssl.getCipherSuite());
        event.setClientSslSessionID(ssl.getId());
        return socket;
    }
}
