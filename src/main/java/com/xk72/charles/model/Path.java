package com.xk72.charles.model;

import com.xk72.net.Location;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * One segment of a URL path under a Host. Its children are the deeper segments and the
 * transactions whose path ends here.
 */
public class Path extends ModelNode implements Timed {
    private static final long serialVersionUID = 1L;

    private final String name;

    public Path(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The nearest Host at or above this node, or null when detached. */
    public Host getHost() {
        ModelNode node = this;
        // A detached path walks off the top and ends with null, which the cast passes through.
        while (node != null && !(node instanceof Host)) {
            node = node.getParent();
        }
        return (Host) node;
    }

    /** The path from the host down to this segment, e.g. "/a/b"; "/" for the host itself. */
    public String getFullPathName() {
        ModelNode parent = getParent();
        // A segment directly under the host is the first one: "a" gives "/a".
        if (!(parent instanceof Path)) {
            return "/" + name;
        }
        String above = ((Path) parent).getFullPathName();
        // Avoids a doubled slash when the text above already ends in "/". Segment "b" under "/a"
        // gives "/a/b".
        return (above.endsWith("/") ? above : above + "/") + name;
    }

    /** The child segment of the given name, or null. */
    Path getPath(String segment) {
        for (Path p : childrenOf(Path.class)) {
            // A Host among the children is never taken as a segment, whatever its name.
            if (!(p instanceof Host) && p.name.equals(segment)) {
                return p;
            }
        }
        return null;
    }

    /** The earliest start time below this node. */
    @Override
    public Date getStartTime() {
        // Only direct children are read; child paths work out their own earliest time the same way
        // on each call.
        Date earliest = null;
        for (ModelNode child : getChildren()) {
            Date d = child instanceof Timed ? ((Timed) child).getStartTime() : null;
            if (d != null && (earliest == null || d.before(earliest))) {
                earliest = d;
            }
        }
        // Null when nothing below has a start time.
        return earliest;
    }

    public URL toURL() throws MalformedURLException {
        Host host = getHost();
        if (host == null) {
            throw new MalformedURLException("路径不在主机下: " + name);
        }
        // A host port of -1 leaves the URL on the protocol's default port.
        return new URL(host.getProtocol(), host.getHostName(), host.getPort(), getFullPathName());
    }

    /** Everything at or below this path on its host. */
    @Override
    public Location toLocation() {
        Host host = getHost();
        if (host == null) {
            return null;
        }
        // The trailing "*" widens the location to everything below the path. A negative port is
        // left unset.
        return new Location(host.getProtocol(), host.getHostName(), host.getPort() < 0 ? null : String.valueOf(host.getPort()), getFullPathName() + "*", null);
    }

    @Override
    public String toString() {
        return name;
    }
}
