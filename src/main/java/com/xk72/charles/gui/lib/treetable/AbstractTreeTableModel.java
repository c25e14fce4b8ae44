package com.xk72.charles.gui.lib.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree table models: the root, named columns and the tree-model listeners.
 */
public abstract class AbstractTreeTableModel implements TreeTableCell {
    /**
     * Changed through setRoot so listeners hear about it.
     */
    protected Object root;
    protected final EventListenerList listenerList = new EventListenerList();
    private final List<String> columnNames = new ArrayList<>();
    private final List<Class<?>> columnClasses = new ArrayList<>();

    protected AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    /** Appends a column; the first column added is the tree column. */
    public void addColumn(String name) {
        // The tree column's class is TreeTableCell whatever class is passed.
        addColumn(name, columnNames.isEmpty() ? TreeTableCell.class : Object.class);
    }

    public void addColumn(String name, Class<?> columnClass) {
        columnNames.add(name);
        // The first column always gets TreeTableCell.class, ignoring columnClass.
        columnClasses.add(columnNames.size() == 1 ? TreeTableCell.class : columnClass);
    }

    @Override
    public Object getRoot() {
        return root;
    }

    public void setRoot(Object root) {
        this.root = root;
        reload();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnClasses.get(column);
    }

    /**
     * Read-only by default; setValueAt below ignores writes to match.
     */
    @Override
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
    }

    @Override
    public boolean isLeaf(Object node) {
        // A node with no children counts as a leaf, even if it could later gain some.
        return getChildCount(node) == 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Linear scan using equals; -1 when child is not under parent.
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    /** The whole tree may have changed. */
    public void reload() {
        if (root != null) {
            fireTreeStructureChanged(this, new Object[]{root}, null, null);
        }
    }

    public void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        fire(0, new TreeModelEvent(source, path, childIndices, children));
    }

    public void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
        fire(1, new TreeModelEvent(source, path, childIndices, children));
    }

    public void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
        fire(2, new TreeModelEvent(source, path, childIndices, children));
    }

    public void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        fire(3, new TreeModelEvent(source, path, childIndices, children));
    }

    private void fire(int type, TreeModelEvent e) {
        // The array holds class/listener pairs; listeners run from the last added to the first.
        // All listeners share one event object.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            TreeModelListener l = (TreeModelListener) listeners[i + 1];
            // The codes match the four fire methods above, and any other code is a structure
            // change.
            switch (type) {
                case 0: l.treeNodesChanged(e); break;
                case 1: l.treeNodesInserted(e); break;
                case 2: l.treeNodesRemoved(e); break;
                default: l.treeStructureChanged(e); break;
            }
        }
    }
}
