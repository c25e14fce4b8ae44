package com.xk72.proxy.http;

import com.xk72.proxy.ssl.ClientHello;

import java.util.Collections;
import java.util.List;

/**
 * What is known of a client connection's TLS: what the client offered, and what was agreed with
 * the server.
 */
public class ConnectionInfo {
    /**
     * What the client offered, as read from its ClientHello; the version agreed with the server is
     * kept apart in negotiatedProtocol.
     */
    private ClientHello.Value clientProtocol;
    /**
     * Either null or exactly ["http/1.1"]; the setter allows nothing else.
     */
    private List<String> alpnProtocols;
    private ClientHello.Value[] cipherSuites;
    private String serverName;
    /**
     * The three negotiated fields hold what was agreed with the server; copyTls puts them on each
     * decrypted request's event.
     */
    private String negotiatedCipherSuite;
    private String negotiatedProtocol;
    private String negotiatedAlpnProtocol;

    public ClientHello.Value getClientProtocol() {
        return clientProtocol;
    }

    public void setClientProtocol(ClientHello.Value clientProtocol) {
        this.clientProtocol = clientProtocol;
    }

    /** The ALPN protocols to offer the server: only http/1.1, as the server side speaks HTTP/1.1. */
    public List<String> getAlpnProtocols() {
        return alpnProtocols;
    }

    public void setAlpnProtocols(List<String> alpnProtocols) {
        // For example ["h2", "http/1.1"] becomes ["http/1.1"], while ["h2"] alone, or null,
        // becomes null.
        this.alpnProtocols = alpnProtocols != null && alpnProtocols.contains("http/1.1") ? Collections.singletonList("http/1.1") : null;
    }

    public ClientHello.Value[] getCipherSuites() {
        return cipherSuites;
    }

    public void setCipherSuites(ClientHello.Value[] cipherSuites) {
        // Keeps the caller's array itself, not a copy.
        this.cipherSuites = cipherSuites;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getNegotiatedCipherSuite() {
        return negotiatedCipherSuite;
    }

    public void setNegotiatedCipherSuite(String negotiatedCipherSuite) {
        this.negotiatedCipherSuite = negotiatedCipherSuite;
    }

    public String getNegotiatedProtocol() {
        return negotiatedProtocol;
    }

    public void setNegotiatedProtocol(String negotiatedProtocol) {
        this.negotiatedProtocol = negotiatedProtocol;
    }

    public String getNegotiatedAlpnProtocol() {
        return negotiatedAlpnProtocol;
    }

    public void setNegotiatedAlpnProtocol(String negotiatedAlpnProtocol) {
        this.negotiatedAlpnProtocol = negotiatedAlpnProtocol;
    }
}
