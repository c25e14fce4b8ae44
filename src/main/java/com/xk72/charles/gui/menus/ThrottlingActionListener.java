package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Start or stop throttling. */
final class ThrottlingActionListener implements ActionListener {
    private final CharlesContext context;

    ThrottlingActionListener(ProxyMenu menu, CharlesContext context) {
        this.context = context;
    }

    public void actionPerformed(ActionEvent e) {
        context.getProxyManager().setThrottling(!context.getProxyManager().isThrottling());
    }
}
