package com.xk72.charles.model;

import com.xk72.net.Location;

/** A protocol, host name and port under a Session: the root Path of the URLs it served. */
public class Host extends Path {
    private static final long serialVersionUID = 1L;

    private final String protocol;
    private final String hostName;
    private final int port;

    /** A port of -1, or the protocol's default port, is kept as -1. */
    public Host(String protocol, String hostName, int port) {
        // A host is the root of its paths, so its own path name is empty.
        super("");
        this.protocol = protocol;
        this.hostName = hostName;
        this.port = port == defaultPort(protocol) ? -1 : port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHostName() {
        return hostName;
    }

    /** The port, or -1 for the protocol's default. */
    public int getPort() {
        return port;
    }

    boolean matches(String protocol, String hostName, int port) {
        // The given port is normalised against the given protocol, and protocol and host compare
        // ignoring case. So ("HTTP", h, 80) matches a Host made from ("http", h, -1).
        return equalsIgnoreCase(this.protocol, protocol) && equalsIgnoreCase(this.hostName, hostName)
                && this.port == (port == defaultPort(protocol) ? -1 : port);
    }

    @Override
    public String getFullPathName() {
        return "/";
    }

    @Override
    public Location toLocation() {
        // A default port is left out of the location as null.
        return new Location(protocol, hostName, port < 0 ? null : String.valueOf(port), null, null);
    }

    @Override
    public String toString() {
        return (protocol != null ? protocol + "://" : "") + hostName + (port < 0 ? "" : ":" + port);
    }

    static int defaultPort(String protocol) {
        if ("http".equalsIgnoreCase(protocol) || "ws".equalsIgnoreCase(protocol)) {
            return 80;
        }
        if ("https".equalsIgnoreCase(protocol) || "wss".equalsIgnoreCase(protocol)) {
            return 443;
        }
        return -1;
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
