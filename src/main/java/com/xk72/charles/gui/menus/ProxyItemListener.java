package com.xk72.charles.gui.menus;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** A system proxy item: toggling it sets the system proxy to this one, or restores it. */
abstract class ProxyItemListener implements ItemListener {
    /** Set while the item follows an outside change, so that change is not applied again. */
    boolean updating;

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (!updating) {
            setProxyEnabled(e.getStateChange() == ItemEvent.SELECTED);
        }
    }

    protected abstract void setProxyEnabled(boolean on);
}
