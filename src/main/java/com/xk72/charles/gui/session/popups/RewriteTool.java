package com.xk72.charles.gui.session.popups;

import com.xk72.charles.model.Host;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The popup's "focus" box: puts the hosts in or out of focus. */
final class RewriteTool implements ItemListener {
    private final AbstractModelNodePopupMenu menu;
    private final Host[] hosts;

    RewriteTool(AbstractModelNodePopupMenu menu, Host[] hosts) {
        this.menu = menu;
        this.hosts = hosts;
    }

    public void itemStateChanged(ItemEvent e) {
        // All hosts are put in or out of focus together, following the box's new state.
        menu.focusManager.setFocused(hosts, e.getStateChange() == ItemEvent.SELECTED);
    }
}
