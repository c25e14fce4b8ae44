package com.xk72.charles.gui.lib;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import com.xk72.net.Location;

/**
 * When a whole URL is typed or pasted into the host field, spreads it over the protocol, host,
 * port, path and query fields as the panel has them.
 */
final class LocationFieldFocusListener extends FocusAdapter {
    private final LocationPanel panel;
    private final boolean includeProtocol;
    private final boolean includePathQuery;

    LocationFieldFocusListener(LocationPanel panel, boolean includeProtocol, boolean includePathQuery) {
        this.panel = panel;
        this.includeProtocol = includeProtocol;
        this.includePathQuery = includePathQuery;
    }

    @Override
    public void focusLost(FocusEvent e) {
        String text = panel.hostField.getText().trim();
        // For a bracketed IPv6 host, only the text from the closing bracket on is checked, so
        // colons inside the address don't count. For example, "[::1]:8080" gives "]:8080", which
        // is split, while "[::1]" gives "]", which is left alone.
        String hostPart = text.startsWith("[") ? text.substring(Math.max(text.indexOf(']'), 0)) : text;
        // A bare host name leaves every field untouched.
        if (!(text.contains("://") || hostPart.contains("/") || hostPart.contains("?") || hostPart.contains(":"))) {
            return;
        }
        Location location = new Location(text);
        // The protocol is applied only when the panel shows a protocol box. The host is always
        // replaced.
        if (location.getProtocol() != null && includeProtocol) {
            panel.protocolBox.setSelectedItem(location.getProtocol());
        }
        panel.hostField.setText(location.getHost());
        if (location.getPort() != null) {
            panel.portField.setText(location.getPort());
        }
        if (includePathQuery) {
            if (location.getPath() != null) {
                panel.pathField.setText(location.getPath());
            }
            if (location.getQuery() != null) {
                panel.queryField.setText(location.getQuery());
            }
        }
    }
}
