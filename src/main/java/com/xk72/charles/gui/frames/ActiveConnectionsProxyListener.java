/*
 * Receives proxy callbacks and hands each one to the event dispatch thread with invokeLater, so
 * the table model changes only on that thread. Transaction events carry a flag under
 * TRANSACTION_FLAG_KEY, which transactionConnect sets. The first of complete, exception, blocked
 * or cancel to arrive clears the flag and queues its task. Each started transaction therefore ends
 * once, and any later end events for it are ignored.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import javax.swing.SwingUtilities;

final class ActiveConnectionsProxyListener extends ProxyAdapter {

    final ActiveConnectionsFrame frame;

    ActiveConnectionsProxyListener(ActiveConnectionsFrame frame) {
        this.frame = frame;
    }

    public final void connectionEstablished(final Connection connection) {
        SwingUtilities.invokeLater(new ConnectionOpenedTask(this, connection));
    }

    public final void connectionTerminated(final Connection connection) {
        SwingUtilities.invokeLater(new ConnectionClosedTask(this, connection));
    }

    public final void connectedToRemote(final ProxyEvent event) {
        // Events without a connection have no row to update and are dropped.
        if (event.getConnection() == null) {
            return;
        }
        SwingUtilities.invokeLater(new RemoteConnectedTask(this, event));
    }

    public final void transactionConnect(final ProxyEvent event) {
        if (event.getConnection() == null) {
            return;
        }
        // A second connect for the same event is rejected, since it would count the transaction
        // twice.
        if (isTransactionFlagged(event)) {
            throw new IllegalStateException("事务连接两次?");
        }
        event.setAttribute(ActiveConnectionsFrame.TRANSACTION_FLAG_KEY, Boolean.TRUE);
        SwingUtilities.invokeLater(new TransactionStartedTask(this, event));
    }

    public final void transactionComplete(final ProxyEvent event) {
        // The flag is only set for events that have a connection, so no null check is needed here.
        // Clearing the flag before queueing stops another end event from closing the same
        // transaction again.
        if (isTransactionFlagged(event)) {
            event.setAttribute(ActiveConnectionsFrame.TRANSACTION_FLAG_KEY, Boolean.FALSE);
            SwingUtilities.invokeLater(new TransactionCompletedTask(this, event));
        }
    }

    private static boolean isTransactionFlagged(ProxyEvent event) {
        Boolean started = (Boolean) event.getAttribute(ActiveConnectionsFrame.TRANSACTION_FLAG_KEY);
        // A missing attribute counts as not started.
        if (started != null && started) {
            return true;
        }
        return false;
    }

    public final void transactionException(final ProxyEvent event) {
        if (isTransactionFlagged(event)) {
            event.setAttribute(ActiveConnectionsFrame.TRANSACTION_FLAG_KEY, Boolean.FALSE);
            SwingUtilities.invokeLater(new TransactionErrorTask(this, event));
        }
    }

    public final void transactionBlocked(final ProxyEvent event) {
        if (isTransactionFlagged(event)) {
            event.setAttribute(ActiveConnectionsFrame.TRANSACTION_FLAG_KEY, Boolean.FALSE);
            SwingUtilities.invokeLater(new TransactionBlockedTask(this, event));
        }
    }

    public final void cancelTransaction(final ProxyEvent event) {
        if (isTransactionFlagged(event)) {
            event.setAttribute(ActiveConnectionsFrame.TRANSACTION_FLAG_KEY, Boolean.FALSE);
            SwingUtilities.invokeLater(new TransactionCancelledTask(this, event));
        }
    }
}
