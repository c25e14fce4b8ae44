/*
 * Copies the URLs of the selected transactions and paths to the clipboard, one per line.
 * appendURLs is shared with subclasses that pick their own node list.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;

public class CopyURLAction extends AbstractAction
{
  /**
   * Stays null when the name-only constructor is used, so subclasses taking that path supply their
   * own nodes.
   */
  private ModelNode[] nodes;

  public CopyURLAction(ModelNode[] nodes)
  {
    super("复制URL");
    this.nodes = nodes;
  }

  public CopyURLAction(ModelNode node)
  {
    this(new ModelNode[] {node});
  }

  /**
   * For subclasses that set their own label and override actionPerformed.
   */
  protected CopyURLAction(String name)
  {
    super(name);
  }

  public void actionPerformed(ActionEvent e)
  {
    StringBuffer buffer = new StringBuffer();
    appendURLs(nodes, buffer);

    StringSelection selection = new StringSelection(buffer.toString());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
  }

  /**
   * Only Transaction and Path nodes give URLs; any other node, or a malformed URL, is skipped. For
   * example, three nodes whose middle one is malformed produce two lines.
   */
  protected void appendURLs(ModelNode[] nodes, StringBuffer buffer)
  {
    for (ModelNode node : nodes) {
      URL url;
      try {
        if (node instanceof Transaction)
          url = ((Transaction)node).toURL();
        else if (node instanceof Path)
          url = ((Path)node).toURL();
        else
          url = null;
      } catch (MalformedURLException ex) {
        url = null;
      }

      if (url != null) {
        // A newline goes in only before a URL after the first, so there is no leading or trailing
        // line break.
        if (buffer.length() > 0)
          buffer.append('\n');

        buffer.append(url);
      }
    }
  }
}
