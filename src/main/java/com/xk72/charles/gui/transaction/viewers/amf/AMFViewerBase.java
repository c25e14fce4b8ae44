package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerNode;

/**
 * An AMF message as a tree table of name, type and value.
 */
public class AMFViewerBase extends AbstractTreeTableModel {

    public AMFViewerBase(Object root) {
        super(root);
        // The order of the columns must match the indices in getCellValue.
        addColumn("名称");
        addColumn("类型", String.class);
        addColumn("值", String.class);
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((ViewerNode) parent).getChildren().get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((ViewerNode) parent).getChildren().size();
    }

    public Object getCellValue(Object node, int column) {
        ViewerNode n = (ViewerNode) node;
        switch (column) {
            // Column 0 returns the node itself, which the tree renders.
            case 0: return n;
            case 1: return n.getTypeName();
            case 2: return n.getValueText();
            default: return null;
        }
    }

    public boolean isEditable(Object node, int column) {
        // Cells are read-only here, and setValue does nothing. A subclass overrides both to allow
        // edits.
        return false;
    }

    public void setValue(Object value, Object node, int column) {
    }

    @Override
    public final Object getValueAt(Object node, int column) {
        return getCellValue(node, column);
    }

    @Override
    public final boolean isCellEditable(Object node, int column) {
        return isEditable(node, column);
    }

    @Override
    public final void setValueAt(Object value, Object node, int column) {
        setValue(value, node, column);
        // The whole tree from the root is reported as changed, because no child indices are given.
        fireTreeNodesChanged(this, new Object[]{root}, null, null);
    }
}
