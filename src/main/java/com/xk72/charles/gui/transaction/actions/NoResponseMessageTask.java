/*
 * Runnable that shows an error dialog titled Save All saying no responses were found to save. The
 * dialog is parented on the component that fired the save-all event.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;

import javax.swing.JOptionPane;

final class NoResponseMessageTask implements Runnable {

        private SaveAllTransactionsTask saveAction;

        NoResponseMessageTask(SaveAllTransactionsTask saveAction) {
            this.saveAction = saveAction;
        }

    @Override
    public final void run() {
        ExtendedJOptionPane.showMessage((Component) saveAction.event.getSource(), "未找到要保存的响应.", "全部保存", JOptionPane.ERROR_MESSAGE);
    }
}
