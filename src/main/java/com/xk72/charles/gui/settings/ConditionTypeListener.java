package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$ConditionType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Only header conditions have a header name. */
final class ConditionTypeListener implements ItemListener {
    private final HighlightSettingsPanel$ConditionPanel panel;

    ConditionTypeListener(HighlightSettingsPanel$ConditionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Deselection events are ignored, so each change is handled once, by the newly selected
        // type.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            Object type = e.getItem();
            panel.name.setEnabled(type == CategoryConfiguration$ConditionType.REQUEST_HEADER
                    || type == CategoryConfiguration$ConditionType.RESPONSE_HEADER);
        }
    }
}
