package com.xk72.charles.gui.session;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.RewriteTool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The focused hosts (from the focus settings); views show them first or alone. */
public class FocusManager {
    /**
     * Replaced whole and never changed in place, so other threads see either the old list or the
     * new one. Empty means no focus.
     */
    private volatile List<RewriteTool> patterns = new ArrayList<>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void setFocusedHosts(LocationPatternConfiguration hosts) {
        // Holds a copy of the configured patterns, and null settings clear the focus. Listeners
        // are told even when nothing changed.
        patterns = hosts != null ? new ArrayList<>(hosts.getLocationPatterns()) : new ArrayList<>();
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(event);
        }
    }

    public void updateHosts(LocationPatternConfiguration hosts) {
        setFocusedHosts(hosts);
    }

    public boolean hasFocus() {
        return !patterns.isEmpty();
    }

    /** Whether the node lies under a focused host. */
    public boolean isFocused(ModelNode node) {
        // Climbs to the enclosing host. A node with no host above it is never focused.
        while (node != null && !(node instanceof Host)) {
            node = node.getParent();
        }
        return node != null && LocationMatcher.matches(hostLocation((Host) node), patterns);
    }

    /** Adds or removes the hosts from the focus settings, which the views then follow. */
    public void setFocused(Host[] hosts, boolean focused) {
        LocationPatternConfiguration config = CharlesContext.getInstance().getConfiguration().getFocusConfiguration().getHosts();
        for (Host host : hosts) {
            Location location = hostLocation(host);
            // A host already matched by a pattern gets no duplicate. Unfocusing removes every
            // pattern that matches the host, not only an exact one.
            if (focused && !isFocused(host)) {
                config.addLocationPattern(new DefaultLocationMatch(location));
            } else if (!focused) {
                // Iterates a copy because patterns are removed from the configuration inside the
                // loop.
                for (RewriteTool pattern : new ArrayList<>(config.getLocationPatterns())) {
                    if (LocationMatcher.matches(location, pattern.getLocation())) {
                        config.removeLocationPattern(pattern);
                    }
                }
            }
        }
        // Re-reads the edited configuration so the listeners see the new focus.
        setFocusedHosts(config);
    }

    private static Location hostLocation(Host host) {
        return host.toLocation();
    }

    public void addHostFocusListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeHostFocusListener(ChangeListener l) {
        listeners.remove(l);
    }
}
