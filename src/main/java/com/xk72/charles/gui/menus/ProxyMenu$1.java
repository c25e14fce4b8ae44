package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import javax.swing.JToggleButton;

/** The check mark shows whether remote control is on; clicking opens the settings. */
final class ProxyMenu$1 extends JToggleButton.ToggleButtonModel {
    private final CharlesContext context;

    ProxyMenu$1(ProxyMenu menu, CharlesContext context) {
        this.context = context;
    }

    @Override
    public boolean isSelected() {
        return context.getConfiguration().getRemoteControlConfiguration().isEnabled();
    }
}
