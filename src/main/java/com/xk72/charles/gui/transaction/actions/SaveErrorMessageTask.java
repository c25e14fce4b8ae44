/*
 * Runnable that shows the IOException that stopped a save-all run in an error dialog titled Save
 * All, parented on the component that fired the save event.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JOptionPane;

final class SaveErrorMessageTask implements Runnable {

    /**
     * The exception caught by the save loop that ended it.
     */
    private IOException exception;
        private SaveAllTransactionsTask saveAction;

    SaveErrorMessageTask(SaveAllTransactionsTask saveAction, IOException exception) {
            this.saveAction = saveAction;
        this.exception = exception;
    }

    @Override
    public final void run() {
            ExtendedJOptionPane.showException((Component) saveAction.event.getSource(), exception, "全部保存", JOptionPane.ERROR_MESSAGE);
    }
}
