/*
 * Toggles SSL proxying for a single location each time its menu item fires, then relabels the
 * toggle and status items so their text matches the selector's new state.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.ssl.SslProxyingSelector;
import com.xk72.net.Location;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class SslProxyToggleListener implements ActionListener {
    private SslProxyingSelector sslSelector;
    private Location location;
    private JMenuItem toggleItem;
    private JMenuItem statusItem;
    private AbstractModelNodePopupMenu menu;

    SslProxyToggleListener(AbstractModelNodePopupMenu menu, SslProxyingSelector sslSelector, Location location, JMenuItem toggleItem, JMenuItem statusItem) {
        this.sslSelector = sslSelector;
        this.location = location;
        this.toggleItem = toggleItem;
        this.statusItem = statusItem;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // The state is read again at click time rather than taken from when the menu was built, so
        // the labels always follow the selector.
        if (sslSelector.isSelectedLocation(location)) {
            sslSelector.deselectLocation(location);
            toggleItem.setText("启用SSL代理");
            statusItem.setText("SSL代理: 禁用");
        }
        else {
            sslSelector.selectLocation(location);
            toggleItem.setText("禁用SSL代理");
            statusItem.setText("SSL代理: 启用");
        }
    }
}
