package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map Remote: sends a request matching a mapping's source to its destination. Parts the
 * destination leaves empty keep the request's value; with a wildcard source path the rest of the
 * path is appended to the destination path.
 */
final class MapFilter extends ProxyAdapter implements CharlesToolFilter {
    private final String tag;
    private List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<>();

    MapFilter(String tag) {
        this.tag = tag;
    }

    @Override
    public void update(Configuration configuration) {
        // A new list is built and swapped in whole, so a request never sees a half-built list.
        // Disabled mappings and those lacking a source or destination are dropped here, so the
        // request path needs no such checks.
        List<MapTool$MapConfiguration$MapMapping> list = new ArrayList<>();
        for (MapTool$MapConfiguration$MapMapping m : ((MapTool$MapConfiguration) configuration).getMappings()) {
            if (m.isEnabled() && m.getSourceLocation() != null && m.getDestLocation() != null) {
                list.add(m);
            }
        }
        mappings = list;
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        // With no matching mapping, the request is left untouched.
        MapTool$MapConfiguration$MapMapping mapping = LocationMatcher.findMatch(event.toLocation(), mappings);
        if (mapping == null) {
            return;
        }
        Location source = mapping.getSourceLocation();
        Location dest = mapping.getDestLocation();
        // Captured before any change, for the note added at the end.
        String from = event.toLocation().toString();

        String host = given(dest.getHost()) ? dest.getHost() : event.getHost();
        String protocol = given(dest.getProtocol()) ? dest.getProtocol().toLowerCase() : event.getProtocol();
        int port = event.getPort();
        if (given(dest.getPort())) {
            // The destination port text must be an integer, or parseInt throws.
            port = Integer.parseInt(dest.getPort().trim());
        } else if (!protocol.equalsIgnoreCase(event.getProtocol())) {
            // When only the protocol changes, -1 means no explicit port is kept. The Host header
            // then carries the host alone.
            port = -1;
        }
        // A request without a path keeps none.
        if (given(dest.getPath()) && event.getPath() != null) {
            event.setPath(mapPath(source, dest.getPath(), event.getPath()));
        }
        if (given(dest.getQuery())) {
            event.setQuery(dest.getQuery());
        }
        // The remote address is cleared only when the host changes, so it is resolved again for
        // the new host. Across repeated mappings, the first original host is kept.
        if (!host.equalsIgnoreCase(event.getHost())) {
            if (event.getOriginalHost() == null) {
                event.setOriginalHost(event.getHost());
            }
            event.setRemoteAddress(null);
        }
        event.setHost(host);
        event.setProtocol(protocol);
        event.setPort(port);
        try {
            event.setDefaultPort(HttpUtils.getDefaultPort(protocol));
        } catch (HttpUtils.UnsupportedProtocolException e) {
            // keep the old default port
        }
        event.setMapped(true);

        Fields headers = event.getRequestHeader();
        if (!mapping.isPreserveHostHeader() && headers != null && headers.getHost() != null) {
            // Example: host api.test with port 8080 gives "api.test:8080", and port -1 gives
            // "api.test".
            headers.setHost(port == -1 ? host : host + ":" + port);
        }
        event.addToListAttribute("com.xk72.charles.NOTES", "映射远程: " + from + " => " + event.toLocation());
        event.addTag(tag);
    }

    /** The destination path, plus what the source's wildcard matched when the source path has one. */
    static String mapPath(Location source, String destPath, String path) {
        // A trailing * on the destination only marks where the rest goes. It is dropped from the
        // base.
        String base = destPath.endsWith("*") ? destPath.substring(0, destPath.length() - 1) : destPath;
        String sourcePath = source.getPath();
        // Without * or ? in the source path nothing is captured, so the destination path replaces
        // the whole path.
        if (sourcePath == null || (sourcePath.indexOf('*') == -1 && sourcePath.indexOf('?') == -1)) {
            return base;
        }
        String rest = LocationMatcher.remainingPath(source, true, path);
        if (rest == null) {
            return base;
        }
        // Joins with exactly one slash. Base "/new/" with rest "/a" gives "/new/a". Base "/new"
        // with rest "a", where the request path had a slash before "a", also gives "/new/a".
        if (base.endsWith("/") && rest.startsWith("/")) {
            rest = rest.substring(1);
        } else if (!base.endsWith("/") && !rest.startsWith("/") && path.length() > rest.length() && path.charAt(path.length() - rest.length() - 1) == '/') {
            base += "/";
        }
        return base + rest;
    }

    private static boolean given(String part) {
        // Null, empty or whitespace-only parts count as not given.
        return part != null && part.trim().length() > 0;
    }

    @Override
    public int getOrder() {
        // after the block and allow lists, before DNS spoofing and Map Local see the new host
        return 65;
    }
}
