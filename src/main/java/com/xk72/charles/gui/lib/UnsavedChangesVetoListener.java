/*
 * Watches for the "closed" property changing to true on a savable panel and can stop the close by
 * throwing PropertyVetoException. A dirty panel that wants a prompt gets a Save, Don't save, or
 * Cancel choice, optionally with a don't-show-again option. The close goes ahead only after a
 * successful save or an explicit don't-save. The panel's own close() must then also return true.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JOptionPane;

final class UnsavedChangesVetoListener implements VetoableChangeListener {
    final SavableJPanel panel;

    private UnsavedChangesVetoListener(SavableJPanel savablePanel) {
        this.panel = savablePanel;
    }

    @Override
    public final void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        if (evt.getPropertyName().equals("closed") && evt.getNewValue().equals(Boolean.TRUE)) {
            if (this.panel.isDirty() && this.panel.isPromptToSave()) {
                DontShowAgainListener dontShowAgainListener = null;
                if (this.panel.showDontShowPrompt()) {
                    dontShowAgainListener = new DontShowAgainListener(this);
                }
                Object[] options = {"Save", "不要保存", "取消"};
                int result = ExtendedJOptionPane.showOptionDialog(this.panel, "有未保存的更改为 \"" + this.panel.getName() + "\".\n是否保存更改?", "未保存的更改", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0], dontShowAgainListener);
                // Index 0 is Save and 1 is Don't save. Cancel, or closing the prompt, gives any
                // other value and vetoes the close.
                if (result == 0) {
                    if (!this.panel.save(false)) {
                        throw new PropertyVetoException("Cancelled", evt);
                    }
                } else if (result != 1) {
                    throw new PropertyVetoException("Cancelled", evt);
                }
            }
            // This runs for clean panels as well, so close() alone can still refuse the change.
            if (!this.panel.close()) {
                throw new PropertyVetoException("Cancelled", evt);
            }
        }
    }

    UnsavedChangesVetoListener(SavableJPanel savablePanel, byte b) {
        this(savablePanel);
    }
}
