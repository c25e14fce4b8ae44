package com.xk72.charles.gui.transaction.viewers.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of the JSON tree: a name (key, [index] or the root's) and a value. Children are made from
 * the value on first use and again after a change.
 */
public abstract class JSONNode {
    private JSONNode parent;
    private String name;
    /**
     * Set on the root by JSONTreeTableModel and copied from the parent when a node is made. Only
     * nodes holding it fire change events.
     */
    JSONTreeTableModel model;
    private List<JSONNode> children;

    protected JSONNode(JSONNode parent, String name) {
        this.parent = parent;
        this.name = name;
        this.model = parent == null ? null : parent.model;
    }

    /** A node for a value: object, array or anything else. */
    static JSONNode create(JSONNode parent, String name, Object value) {
        // Anything that is not an object or array becomes a leaf, including JSONObject.NULL.
        if (value instanceof JSONObject) {
            return new JSONPropertyNode(parent, name, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            return new JSONElementNode(parent, name, (JSONArray) value);
        }
        return new JSONLeafNode(parent, name, value);
    }

    public JSONNode getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract Object getValue();

    /** "Object", "Array", "String", "Number", "Boolean" or "Null". */
    public String getType() {
        Object v = getValue();
        if (v instanceof JSONObject) return "Object";
        if (v instanceof JSONArray) return "Array";
        if (v instanceof String) return "String";
        if (v instanceof Number) return "Number";
        if (v instanceof Boolean) return "Boolean";
        return "Null";
    }

    /** The value as shown in the value column. */
    public String getValueText() {
        Object v = getValue();
        // Objects and arrays show their entry count, e.g. "3 项".
        if (v instanceof JSONObject) return ((JSONObject) v).length() + " 项";
        if (v instanceof JSONArray) return ((JSONArray) v).length() + " 项";
        return v == null || v == JSONObject.NULL ? "null" : v.toString();
    }

    protected List<JSONNode> createChildren() {
        return Collections.emptyList();
    }

    /**
     * Children are made on first use and cached until structureChanged. They are copied into an
     * ArrayList so reloadChild can set an entry even when createChildren gives an immutable list.
     */
    private List<JSONNode> children() {
        if (children == null) {
            children = new ArrayList<>(createChildren());
        }
        return children;
    }

    public int getChildCount() {
        return children().size();
    }

    public JSONNode getChildAt(int index) {
        return children().get(index);
    }

    /**
     * JSONNode does not override equals, so the child is found by identity; an unknown node gives
     * -1.
     */
    public int getIndex(JSONNode child) {
        return children().indexOf(child);
    }

    /** This node's place among its parent's children; -1 for the root. */
    public int getIndex() {
        return parent == null ? -1 : parent.getIndex(this);
    }

    /**
     * Root first and this node last, the order a tree path needs.
     */
    public Object[] getPath() {
        LinkedList<Object> path = new LinkedList<>();
        for (JSONNode n = this; n != null; n = n.parent) {
            path.addFirst(n);
        }
        return path.toArray();
    }

    /** Makes the child at the index again from the value (after the value changed). */
    public void reloadChild(int index) {
        // only that child: the tree table still holds its siblings
        if (children != null) {
            // createChildren remakes all children from the value, but only the one at the index is
            // kept. The index must lie within the cached list.
            children.set(index, createChildren().get(index));
        }
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    /**
     * Leaves have nothing to remove; object and array nodes override this.
     */
    protected void removeChild(JSONNode child) {
    }

    /** The value under this node changed: children are made again and the view told. */
    protected void structureChanged() {
        // The cache is cleared before the event fires, so the model asks for fresh children.
        children = null;
        if (model != null) {
            model.fireTreeStructureChanged(model, getPath(), null, null);
        }
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
