package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes have a value per column; column 0 (of class TreeTableCell) shows the tree.
 */
public interface TreeTableCell extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class<?> getColumnClass(int column);

    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
