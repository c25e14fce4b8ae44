package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.session.navigation.SequenceNavigator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Follows the sequence preferences: auto scroll, regex filtering, the transaction limit. */
final class ConfigChangeListener implements PropertyChangeListener {
    private final UserInterfaceConfiguration ui;
    private final AbstractSessionFrame frame;

    ConfigChangeListener(UserInterfaceConfiguration ui, AbstractSessionFrame frame) {
        this.ui = ui;
        this.frame = frame;
    }

    /**
     * Re-reads every sequence setting on any change. Both filters rerun only when the regex flag
     * flips, since both read it. A limit of 0 shows all transactions.
     */
    public void propertyChange(PropertyChangeEvent e) {
        frame.autoScrollSequence = ui.isAutoScroll();
        boolean regex = ui.getBooleanProperty("sequence.filterRegex", false);
        if (regex != frame.sequenceFilterRegex) {
            frame.sequenceFilterRegex = regex;
            frame.sequenceFilterDebouncer.trigger();
            frame.structureFilterDebouncer.trigger();
        }
        ((SequenceNavigator) frame.sequenceNav.getModel()).setMaxTransactions(ui.getIntProperty("sequence.maxTransactions", 0));
    }
}
