package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import javax.swing.JToggleButton;

/** The check mark shows whether the external proxies are on; clicking opens the settings. */
final class ProxyMenu$2 extends JToggleButton.ToggleButtonModel {
    private final CharlesContext context;

    ProxyMenu$2(ProxyMenu menu, CharlesContext context) {
        this.context = context;
    }

    @Override
    public boolean isSelected() {
        return context.getConfiguration().getExternalProxyConfiguration().isEnabled();
    }
}
