/*
 * Base for the clipboard copy actions: subclasses build the content in getBody and actionPerformed
 * places it on the system clipboard. A null body leaves the clipboard unchanged, and an
 * IOException from getBody is shown in an error dialog.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class CopyToClipboardAction extends AbstractAction
{
  protected CopyToClipboardAction(String name)
  {
    super(name);
  }

  /**
   * Returning null means there is nothing to copy.
   */
  protected abstract Transferable getBody() throws IOException;

  public void actionPerformed(ActionEvent e)
  {
    try {
      Transferable t;
      // No clipboard owner is passed, so the action is not told when the contents are replaced.
      if ((t = getBody()) != null)
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
    } catch (IOException ex) {
      // The error dialog is anchored to the event source, which is cast to a Component.
      ExtendedJOptionPane.showException((Component)e.getSource(), ex, "复制到剪贴板错误", JOptionPane.ERROR_MESSAGE);
    }
  }
}
