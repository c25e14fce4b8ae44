package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;

/**
 * Parsed protobuf messages as a tree table of field name, type and value.
 */
public class ProtobufTreeModelBase extends AbstractTreeTableModel {
    protected final ParsedProtobufMessage parsed;
    protected final boolean readOnly;

    public ProtobufTreeModelBase(ParsedProtobufMessage parsed, boolean readOnly) {
        // The root node wraps all the parsed messages; everything below it is made lazily from it.
        super(new ProtobufContentNode(parsed));
        this.parsed = parsed;
        this.readOnly = readOnly;
        // Column order must match getValueAt: 0 name, 1 type, 2 value.
        addColumn("名称");
        addColumn("类型", String.class);
        addColumn("值", String.class);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Children are created on first access, so expanding a row builds only that level.
        return ((ProtobufNode) parent).getChildren().get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((ProtobufNode) parent).getChildren().size();
    }

    @Override
    public Object getValueAt(Object node, int column) {
        ProtobufNode n = (ProtobufNode) node;
        switch (column) {
            // The node itself; the tree renderer shows its toString(), which is the name.
            case 0: return n;
            case 1: return n.getTypeName();
            case 2: return n.getValueText();
            default: return null;
        }
    }
}
