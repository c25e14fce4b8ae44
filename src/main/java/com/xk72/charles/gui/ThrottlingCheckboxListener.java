package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ThrottlingCheckboxListener implements ItemListener {
    private final CharlesContext context;

    ThrottlingCheckboxListener(CharlesContext context, CheckboxMenuItem item) {
        this.context = context;
    }

    /**
     * No check of the current state: every event sets throttling.
     */
    public void itemStateChanged(ItemEvent e) {
        context.getProxyManager().setThrottling(e.getStateChange() == ItemEvent.SELECTED);
    }
}
