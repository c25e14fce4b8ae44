package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;

/**
 * The JSON tree as a tree table of name, type and value.
 */
public class JSONTreeTableModel extends AbstractTreeTableModel {

    public JSONTreeTableModel(Object root) {
        super(root);
        // The root takes this model, and children made afterwards copy it, so their changes fire
        // structure events here.
        if (root instanceof JSONNode) {
            ((JSONNode) root).model = this;
        }
        addColumn("名称");
        addColumn("类型", String.class);
        addColumn("值", String.class);
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((JSONNode) parent).getChildAt(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((JSONNode) parent).getChildCount();
    }

    @Override
    public Object getValueAt(Object node, int column) {
        JSONNode n = (JSONNode) node;
        switch (column) {
            case 0: return n;
            case 1: return n.getType();
            // Objects, arrays and any node with children leave the value cell empty. Their "n 项"
            // text from getValueText is not used here.
            case 2: return n.getChildCount() > 0 || n.getValue() instanceof org.json.JSONArray || n.getValue() instanceof org.json.JSONObject ? null : n.getValueText();
            default: return null;
        }
    }
}
