package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node with a name (column 0) and values for the further columns.
 */
public class DefaultTreeTableNode extends DefaultMutableTreeNode {
    private Object[] values;

    public DefaultTreeTableNode() {
        this(null);
    }

    public DefaultTreeTableNode(String name) {
        super(name);
        this.values = new Object[0];
    }

    /** An array value gives one value per column after the name. */
    public DefaultTreeTableNode(String name, Object value) {
        super(name);
        setValue(value);
    }

    public String getName() {
        return (String) getUserObject();
    }

    /** The value of column 1. */
    public Object getValue() {
        return values.length > 0 ? values[0] : null;
    }

    public void setValue(Object value) {
        this.values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
    }

    public Object getValueAt(int column) {
        if (column == 0) {
            return this;
        }
        return column - 1 < values.length ? values[column - 1] : null;
    }

    /** Inserts the child just after the given sibling (at the end when that is not a child). */
    public void insertChildAfter(DefaultTreeTableNode child, DefaultTreeTableNode sibling) {
        int index = isNodeChild(sibling) ? getIndex(sibling) + 1 : getChildCount();
        insert(child, index);
    }

    @Override
    public String toString() {
        return getName() != null ? getName() : "";
    }
}
