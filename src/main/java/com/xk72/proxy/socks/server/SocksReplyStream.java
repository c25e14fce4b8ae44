package com.xk72.proxy.socks.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * The SOCKS reply to a CONNECT, sent once the outcome is known, in the client's SOCKS version.
 */
public final class SocksReplyStream {
    private final DataOutputStream out;
    private final int version;

    public SocksReplyStream(SocksProxyHandler handler, DataOutputStream out, int version) {
        this.out = out;
        this.version = version;
    }

    public void success(InetAddress boundAddress, int boundPort) throws IOException {
        SocksProxyHandler.writeSocks5Reply(out, boundAddress, boundPort, version);
    }

    public void reject() throws IOException {
        SocksProxyHandler.writeRejectReply(out, version);
    }
}
