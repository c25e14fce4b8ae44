package com.xk72.charles.gui.settings;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Shows the Import and Export buttons only on tabs whose section can be exported. */
final class ImportExportVisibilityListener implements ChangeListener {
    private final SettingsDialog dialog;
    private final JPanel buttons;

    ImportExportVisibilityListener(SettingsDialog dialog, JPanel buttons) {
        this.dialog = dialog;
        this.buttons = buttons;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // A tab with no current panel also hides the buttons, since null is no ImportExportPanel.
        buttons.setVisible(dialog.getCurrentPanel() instanceof ImportExportPanel<?>);
    }
}
