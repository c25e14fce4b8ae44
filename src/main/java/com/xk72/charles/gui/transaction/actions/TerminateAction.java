/*
 * Menu action that terminates the connection behind a single transaction.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TerminateAction extends AbstractAction {

    /**
     * Fixed at construction and may be null.
     */
    private final Transaction transaction;

    public TerminateAction(Transaction transaction) {
        super("终止");
        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Connection interruptableChannel;
        // Does nothing when the transaction is null or exposes no interruptible channel.
        if (transaction != null && (interruptableChannel = transaction.getInterruptableChannel()) != null) {
            interruptableChannel.terminate();
        }
    }
}
