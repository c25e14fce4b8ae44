/*
 * Copies URLs for every node that NodeCollector gathers from the given selection, reusing the
 * parent's line-joining logic.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

public class CopyURLsAction extends CopyURLAction
{
  /**
   * The subclass keeps its own array because it calls the parent's name-only constructor, which
   * leaves the parent's array null.
   */
  private final ModelNode[] nodes;

  public CopyURLsAction(ModelNode[] nodes)
  {
    super("复制 URLs");
    this.nodes = nodes;
  }

  public CopyURLsAction(ModelNode node)
  {
    this(new ModelNode[] {node});
  }

  public void actionPerformed(ActionEvent e)
  {
    StringBuffer buffer = new StringBuffer();
    NodeCollector collector = new NodeCollector();
    collector.collect(nodes);
    // The collected nodes, not the original array, decide which URLs are written.
    appendURLs(collector.getNodes().toArray(new ModelNode[collector.getNodes().size()]), buffer);

    StringSelection selection = new StringSelection(buffer.toString());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
  }
}
