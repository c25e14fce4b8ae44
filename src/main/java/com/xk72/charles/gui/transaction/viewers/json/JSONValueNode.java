package com.xk72.charles.gui.transaction.viewers.json;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the whole document; its one child is the top-level value, which can be replaced.
 */
public class JSONValueNode extends JSONNode {
    private Object value;

    public JSONValueNode(String name, Object value) {
        super(null, name);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // Null is stored as JSONObject.NULL so the child becomes a "Null" leaf.
        this.value = value == null ? JSONObject.NULL : value;
        structureChanged();
    }

    /** Replaces the value by an (empty) object or array. */
    public void convert(Object value) {
        setValue(value);
    }

    @Override
    protected List<JSONNode> createChildren() {
        // The single child takes this node's name, with "" for a null name.
        return Collections.singletonList(create(this, name(), value));
    }

    private String name() {
        return getName() == null ? "" : getName();
    }
}
