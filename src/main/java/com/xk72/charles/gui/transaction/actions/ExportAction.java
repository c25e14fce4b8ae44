/*
 * Exports the given nodes as a session file: the nodes go through a NodeCollector, and the
 * exporter chosen by the base action writes the result to the file.
 */
package com.xk72.charles.gui.transaction.actions;

import com.renleto.export.SessionExporter;
import com.xk72.charles.gui.session.actions.AbstractExportAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;

import java.io.File;
import java.io.IOException;

public class ExportAction extends AbstractExportAction
{
  private final ModelNode[] nodes;

  public ExportAction(ModelNode[] nodes)
  {
    super("导出会话…");
    this.nodes = nodes;
  }

  public ExportAction(ModelNode node)
  {
    this(new ModelNode[] {node});
  }

  public void doExport(SessionExporter exporter, File file) throws IOException
  {
    // The exporter receives the collector rather than the raw array.
    NodeCollector collector = new NodeCollector();
    collector.collect(nodes);
    exporter.export(collector, file);
  }

  protected String defaultFilename()
  {
    return "无标题";
  }
}
