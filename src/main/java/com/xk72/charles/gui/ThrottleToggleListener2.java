package com.xk72.charles.gui;

import com.xk72.charles.ProxyManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The throttle button. */
final class ThrottleToggleListener2 implements ItemListener {
    private final ProxyManager proxyManager;

    ThrottleToggleListener2(ToolBarBuilder builder, ProxyManager proxyManager) {
        this.proxyManager = proxyManager;
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        // Only on a real change, so syncing the button from the throttling state does not set it
        // again.
        if (on != proxyManager.isThrottling()) {
            proxyManager.setThrottling(on);
        }
    }
}
