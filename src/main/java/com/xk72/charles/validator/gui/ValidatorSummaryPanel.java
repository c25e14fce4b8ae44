/*
 * Summary rows of validation counts for a set of nodes: a request row with valid, invalid, failed
 * and pending children, plus warning and error rows. The constructor builds the rows once through
 * buildTree. update gathers ValidatorStatistics over the nodes, writes each count into its row and
 * reloads the model. reset calls update with no nodes.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.gui.transaction.general.SummaryBase;
import com.xk72.charles.model.ModelNode;

public class ValidatorSummaryPanel extends SummaryBase {

    protected DefaultTreeTableNode root = new DefaultTreeTableNode();

    private final DefaultTreeTableModel treeModel;

    private DefaultTreeTableNode requestNode;
    private DefaultTreeTableNode warningNode;
    private DefaultTreeTableNode errorNode;

    public ValidatorSummaryPanel() {
        this.treeModel = new DefaultTreeTableModel(this.root);
        this.treeModel.addColumn("名称");
        this.treeModel.addColumn("值", String.class);
        this.buildTree();
    }

    protected void buildTree() {
        DefaultTreeTableNode node;
        (node = new DefaultTreeTableNode("请求")).add(new DefaultTreeTableNode("有效"));
        node.add(new DefaultTreeTableNode("无效"));
        node.add(new DefaultTreeTableNode("失败"));
        node.add(new DefaultTreeTableNode("等待中"));
        this.requestNode = node;
        this.root.add(this.requestNode);
        this.root.add(this.warningNode = new DefaultTreeTableNode("警告"));
        this.root.add(this.errorNode = new DefaultTreeTableNode("错误"));
    }

    @Override
    public final TreeTableCell getTreeTableModel() {
        return this.treeModel;
    }

    @Override
    public void update(final ModelNode[] nodes) {
        final com.xk72.charles.validator.ValidatorStatistics statistics = new com.xk72.charles.validator.ValidatorStatistics();
        // A null array, as passed by reset, leaves the statistics with no nodes added.
        if (nodes != null) {
            statistics.addNodes(nodes);
        }
        // getChildAt(0) to getChildAt(3) depend on the order buildTree adds the children: valid,
        // invalid, failed, pending. Reordering them there must be matched here.
        this.requestNode.setValue(statistics.getTotalCount());
        ((DefaultTreeTableNode)this.requestNode.getChildAt(0)).setValue(statistics.getValidCount());
        ((DefaultTreeTableNode)this.requestNode.getChildAt(1)).setValue(statistics.getInvalidCount());
        ((DefaultTreeTableNode)this.requestNode.getChildAt(2)).setValue(statistics.getFailedCount());
        ((DefaultTreeTableNode)this.requestNode.getChildAt(3)).setValue(statistics.getTotalCount() - statistics.getCompleteCount());
        this.warningNode.setValue(statistics.getWarningCount());
        this.errorNode.setValue(statistics.getErrorCount());
        // A full reload is needed because only node values changed, and no per-node change events
        // are fired.
        treeModel.reload();
    }

    @Override
    public final void reset() {
        this.update((ModelNode[])null);
    }

    /**
     * Builds a detached request row with the same four children as buildTree. Nothing here
     * attaches it to root.
     */
    private static DefaultTreeTableNode createSummaryNode() {
        final DefaultTreeTableNode defaultTreeTableNode;
        (defaultTreeTableNode = new DefaultTreeTableNode("请求")).add(new DefaultTreeTableNode("有效"));
        defaultTreeTableNode.add(new DefaultTreeTableNode("无效"));
        defaultTreeTableNode.add(new DefaultTreeTableNode("失败"));
        defaultTreeTableNode.add(new DefaultTreeTableNode("等待中"));
        return defaultTreeTableNode;
    }
}
