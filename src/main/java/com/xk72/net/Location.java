package com.xk72.net;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

/**
 * A location, or a pattern of locations: protocol, host, port, path and query. In a pattern a
 * null or empty part matches anything, and '*' and '?' are wildcards (see LocationMatcher).
 * The port is text so that it can hold a wildcard.
 */
@XStreamAlias("location")
public class Location {

    private String protocol;
    private String host;
    private String port;
    private String path;
    private String query;

    public Location() {
    }

    public Location(String protocol, String host, String port, String path, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    /**
     * Parses "[protocol://]host[:port][/path][?query]"; a pattern without a protocol or path
     * leaves them null.
     */
    public Location(String pattern) {
        String s = pattern.trim();
        int i = s.indexOf("://");
        if (i != -1) {
            protocol = s.substring(0, i);
            s = s.substring(i + 3);
        }
        i = s.indexOf('?');
        if (i != -1) {
            query = s.substring(i + 1);
            s = s.substring(0, i);
        }
        i = s.indexOf('/');
        if (i != -1) {
            path = s.substring(i);
            s = s.substring(0, i);
        }
        // an IPv6 literal keeps its colons inside the brackets
        i = s.lastIndexOf(':');
        // "[::1]:8080" gives host [::1] and port 8080; "[::1]" alone is all host.
        if (i != -1 && i > s.lastIndexOf(']')) {
            port = s.substring(i + 1);
            s = s.substring(0, i);
        }
        // The host may be empty, e.g. for "/p" alone.
        host = s;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        Location l = (Location) o;
        // Exact comparison of all five parts, so null and empty differ and case matters, unlike in
        // LocationMatcher.
        return Objects.equals(protocol, l.protocol) && Objects.equals(host, l.host) && Objects.equals(port, l.port)
                && Objects.equals(path, l.path) && Objects.equals(query, l.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, host, port, path, query);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null && !protocol.isEmpty()) {
            sb.append(protocol).append("://");
        }
        // An empty host prints as "*", and empty parts are left out.
        sb.append(host == null || host.isEmpty() ? "*" : host);
        if (port != null && !port.isEmpty()) {
            sb.append(':').append(port);
        }
        if (path != null && !path.isEmpty()) {
            sb.append(path);
        }
        if (query != null && !query.isEmpty()) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }
}
