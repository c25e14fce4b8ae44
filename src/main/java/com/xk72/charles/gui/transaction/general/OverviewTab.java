/*
 * Fills a summary tree with three leading rows, host, path and an SSL proxying note, taken from
 * the first selected node. buildTree must run before update, because update writes into the three
 * rows that buildTree creates. update then passes the same nodes on to the parent model.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.ssl.SslProxyingSelector;
import com.xk72.proxy.http.HttpUtils;

public final class OverviewTab extends SummaryTreeModel {
  private DefaultTreeTableNode hostNode, pathNode, noteNode;

  @Override
  protected final void buildTree() {
    hostNode = new DefaultTreeTableNode("Host");
    pathNode = new DefaultTreeTableNode("路径");
    noteNode = new DefaultTreeTableNode("注释");
    root.add(hostNode);
    root.add(pathNode);
    root.add(noteNode);
    super.buildTree();
  }

  @Override
  public final void update(ModelNode[] nodes) {
    if (nodes != null) {
      // A non-null array must have a Path as its first element; later elements are not read here.
      Path path = (Path)nodes[0];
      Host host = path.getHost();
      hostNode.setValue(host);
      pathNode.setValue(path.getFullPathName());

      // The note is set only for HTTPS hosts, and it depends on whether the host's location is
      // selected for SSL proxying. Plain HTTP or a null host gets an empty note.
      if (host != null && HttpUtils.isHttps(host.getProtocol())) {
        if (new SslProxyingSelector().isSelectedLocation(host.toLocation())) {
          noteNode.setValue("已为此主机启用SSL代理");
        } else {
          noteNode.setValue("没有为此主机启用SSL代理.在代理菜单中启用SSL代理设置");
        }
      } else {
        noteNode.setValue("");
      }
    } else {
      // With no selection all three rows are blanked, and the parent still receives its update
      // call below.
      hostNode.setValue("");
      pathNode.setValue("");
      noteNode.setValue("");
    }
    super.update(nodes);
  }
}
