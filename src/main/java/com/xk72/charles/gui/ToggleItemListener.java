package com.xk72.charles.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

final class ToggleItemListener implements ItemListener {
    private final ToggleAction action;
    private final AbstractButton button;

    ToggleItemListener(ToolBarBuilder builder, ToggleAction action, AbstractButton button) {
        this.action = action;
        this.button = button;
    }

    /**
     * Reads the button's state rather than the event's.
     */
    public void itemStateChanged(ItemEvent e) {
        action.setSelected(button.isSelected());
    }
}
