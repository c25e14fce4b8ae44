package com.xk72.charles.gui.session.popups;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.RewriteTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

/** "Ignore": the node's locations join or leave the recording's ignore list. */
final class IgnoreListener implements ItemListener {
    private final AbstractModelNodePopupMenu menu;

    IgnoreListener(AbstractModelNodePopupMenu menu) {
        this.menu = menu;
    }

    public void itemStateChanged(ItemEvent e) {
        LocationPatternConfiguration ignore = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
        // Ticking adds a pattern for each location, even one that is already ignored. Unticking
        // removes every pattern that matches a location.
        for (Location location : menu.getIgnoreKey()) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                ignore.addLocationPattern(new DefaultLocationMatch(location));
            } else {
                // A copy is iterated because patterns are removed inside the loop.
                for (RewriteTool pattern : new ArrayList<>(ignore.getLocationPatterns())) {
                    if (LocationMatcher.matches(location, pattern.getLocation())) {
                        ignore.removeLocationPattern(pattern);
                    }
                }
            }
        }
        // Applies the changed ignore list to the proxy.
        CharlesContext.getInstance().getProxyManager().applyChanges();
    }
}
