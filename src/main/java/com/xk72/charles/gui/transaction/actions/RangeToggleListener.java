package com.xk72.charles.gui.transaction.actions;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Shows the "to" labels and maximum delay fields while "use range" is ticked; hidden fields count as 0. */
final class RangeToggleListener implements ItemListener {
    private final AdvancedRepeatAction$MySettingsPanel panel;
    private final JLabel requestLabel, repeatLabel;

    RangeToggleListener(AdvancedRepeatAction$MySettingsPanel panel, AdvancedRepeatAction owner, JLabel requestLabel, JLabel repeatLabel) {
        this.panel = panel;
        this.requestLabel = requestLabel;
        this.repeatLabel = repeatLabel;
    }

    public void itemStateChanged(ItemEvent e) {
        // Each of the four components follows the checkbox state.
        boolean range = e.getStateChange() == ItemEvent.SELECTED;
        requestLabel.setVisible(range);
        panel.maxRequestDelay.setVisible(range);
        repeatLabel.setVisible(range);
        panel.maxRepeatDelay.setVisible(range);
        // Revalidate first, then pack so the window fits the shown or hidden fields. Nothing is
        // packed before the panel is in a window.
        panel.revalidate();
        Window window = SwingUtilities.getWindowAncestor(panel);
        if (window != null) {
            window.pack();
        }
    }
}
