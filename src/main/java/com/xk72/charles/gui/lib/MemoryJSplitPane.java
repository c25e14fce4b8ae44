package com.xk72.charles.gui.lib;

import java.util.prefs.Preferences;

import javax.swing.JSplitPane;

/** A split pane that remembers its divider location under a preferences key. */
public class MemoryJSplitPane extends JSplitPane {
    private static final Preferences PREFS = Preferences.userNodeForPackage(MemoryJSplitPane.class);

    public MemoryJSplitPane(int orientation, String key, int defaultLocation) {
        super(orientation);
        setDividerLocation(PREFS.getInt(key, defaultLocation));
        UIUtils.applyStyle(this);
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, e -> {
            // Changes made before the pane is on screen, and non-positive locations, are not
            // saved, so the constructor's own setDividerLocation can't overwrite the stored value.
            if (isShowing() && getDividerLocation() > 0) {
                PREFS.putInt(key, getDividerLocation());
            }
        });
    }
}
