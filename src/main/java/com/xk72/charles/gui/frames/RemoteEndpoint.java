package com.xk72.charles.gui.frames;

import java.net.InetAddress;
import java.util.Objects;

/** A server (or upstream proxy) a connection reached. */
final class RemoteEndpoint {
    private final InetAddress address;
    private final int port;
    private final String proxyProtocol;

    RemoteEndpoint(InetAddress address, int port, String proxyProtocol) {
        this.address = address;
        this.port = port;
        this.proxyProtocol = proxyProtocol;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteEndpoint)) {
            return false;
        }
        RemoteEndpoint e = (RemoteEndpoint) o;
        return port == e.port && Objects.equals(address, e.address) && Objects.equals(proxyProtocol, e.proxyProtocol);
    }

    @Override
    public int hashCode() {
        // Leaves out proxyProtocol, which is allowed: objects that are equal still have equal
        // address and port, so equal hashes.
        return Objects.hash(address, port);
    }

    @Override
    public String toString() {
        // getHostName may do a reverse DNS lookup each time the endpoint is shown.
        String host = address == null ? "?" : address.getHostName() + "/" + address.getHostAddress();
        return host + ":" + port + (proxyProtocol != null ? " (" + proxyProtocol + " 代理)" : "");
    }
}
