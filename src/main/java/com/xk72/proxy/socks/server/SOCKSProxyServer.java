/*
 * Runs a SOCKS proxy on top of ProxyContext whose createHandler returns a new SocksProxyHandler,
 * passing this object as both the server and the context. The fields hold the chaining settings
 * that the handler reads directly: whether chaining is on, and which destination ports take the
 * upstream route, given as an exact list, inclusive ranges and an optional web-port shortcut.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ssl.HandlerFactory;

import java.io.IOException;

public class SOCKSProxyServer extends com.xk72.proxy.context.ProxyContext implements HandlerFactory {
    private static int SOCKS5_VERSION = 5;
    private static int SOCKS4_VERSION = 4;
    private static int ATYP_IPV4 = 1;
    private static int CMD_CONNECT = 1;
    private static int ATYP_DOMAIN = 3;
    private static int ATYP_IPV6 = 4;

    /**
     * These fields are package-private, so SocksProxyHandler reads them directly rather than
     * through the private getters.
     */
    boolean chainEnabled;
    int[] portList;
    int[] portRanges;
    boolean useChainForWebPorts;

    public SOCKSProxyServer() {
        setDaemon(true);
    }

    /**
     * The port is the first argument or 1080 by default; a non-numeric argument throws
     * NumberFormatException, and chaining stays off because no setter is called.
     */
    public static void main(String args[]) throws IOException {
        int port = 1080;
        if (args.length > 0)
            port = Integer.parseInt(args[0]);

        SOCKSProxyServer server = new SOCKSProxyServer();
        server.start(port);
        System.out.println("启动 SOCKS 代理在 " + port);
    }

    @Override
    protected final ConnectionHandler createHandler() {
        return new SocksProxyHandler(this, this);
    }

    private boolean isChainEnabled() {
        return chainEnabled;
    }

    public final void setChainEnabled(boolean chainEnabled) {
        this.chainEnabled = chainEnabled;
    }

    private int[] getPortList() {
        return portList;
    }

    public final void setPortList(int[] portList) {
        this.portList = portList;
    }

    private int[] getPortRanges() {
        return portRanges;
    }

    /**
     * The array is read as pairs of inclusive bounds, e.g. {8000, 8100} covers ports 8000 to 8100.
     */
    public final void setPortRanges(int[] portRanges) {
        this.portRanges = portRanges;
    }

    private boolean isUseChainForWebPorts() {
        return useChainForWebPorts;
    }

    public final void setUseChainForWebPorts(boolean useChainForWebPorts) {
        this.useChainForWebPorts = useChainForWebPorts;
    }
}
