package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Shows a SummaryBase (overview of a transaction, a path or a selection) as a tree table.
 */
public class SummaryTreeTablePanel {
    protected final SummaryBase base;
    protected final JTreeTable treeTable;
    private final JScrollPane scrollPane;
    private ModelNode[] nodes;

    public SummaryTreeTablePanel(SummaryBase base) {
        this.base = base;
        treeTable = new JTreeTable(base.getTreeTableModel());
        UIUtils.applyStyle(treeTable);
        // The root row is hidden, and handles are shown so the top-level rows can still be opened.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.setShowVerticalLines(false);
        treeTable.addMouseListener(new TableMouseListener(1, 0));
        scrollPane = new JScrollPane(treeTable);
        UIUtils.applyStyle(scrollPane);
        // Stores this panel on the scroll pane, so code holding only getComponent's result can
        // find it.
        scrollPane.putClientProperty("myClientProperty", this);
    }

    public String getTitle() {
        return "概述";
    }

    public Component getComponent() {
        return scrollPane;
    }

    public JTreeTable getTreeTable() {
        return treeTable;
    }

    public void updateNodes(ModelNode[] nodes) {
        this.nodes = nodes;
        base.update(nodes);
        // Revalidate and repaint follow so the rows the base just rebuilt are laid out and drawn.
        TreePathUtils.expand(treeTable.getTree(), true, 1);
        treeTable.revalidate();
        treeTable.repaint();
    }

    /** Shows the same nodes again, e.g. after the transaction changed. */
    public void refresh() {
        // Before any update, or after clear, this passes null to the base.
        updateNodes(nodes);
    }

    public void clear() {
        nodes = null;
        // Unlike updateNodes, this neither expands, revalidates nor repaints the table.
        base.reset();
    }

    public boolean canClose() {
        return true;
    }
}
