/*
 * Opens a diff view of the given nodes in the window of the session that owns the first node.
 * Nothing happens if that session has no open frame.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DiffAction extends AbstractAction
{
  private final ModelNode[] nodes;

  public DiffAction(ModelNode[] nodes)
  {
    super("比较");
    this.nodes = nodes;
  }

  public void actionPerformed(ActionEvent e)
  {
    CharlesFrame charlesFrame = CharlesFrame.getInstance();
    // The owning session is found from nodes[0] alone, so at least one node is required.
    Session session = findSession(nodes[0]);
    SessionFrame sessionFrame = charlesFrame.findSessionFrame(session);
    // This is null when the session has no window, including when findSession found no Session
    // ancestor.
    if (sessionFrame != null) {
      DiffPanel panel = new DiffPanel(sessionFrame);
      panel.setNodes(nodes);
      sessionFrame.setCurrentViewPanel(panel);
    }
  }

  private static Session findSession(ModelNode node)
  {
    // Walks up parent links until a Session or the root is reached, returning null in the second
    // case.
    while (node != null && !(node instanceof Session))
      node = node.getParent();

    return (Session)node;
  }
}
