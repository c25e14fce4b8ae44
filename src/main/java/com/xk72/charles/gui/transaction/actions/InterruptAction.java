/*
 * Cancels a transaction in progress by interrupting the connection it exposes. A null transaction
 * or connection makes this a no-op.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InterruptAction extends AbstractAction
{
  private final Transaction transaction;

  public InterruptAction(Transaction transaction)
  {
    super("取消");
    this.transaction = transaction;
  }

  public void actionPerformed(ActionEvent e)
  {
    // A transaction without an interruptable channel returns null here, so nothing is interrupted.
    if (transaction != null) {
      Connection conn = transaction.getInterruptableChannel();
      if (conn != null)
        conn.interrupt();
    }
  }
}
