package com.xk72.charles.gui.transaction.viewers.json;

/** A string, number, boolean or null. */
public class JSONLeafNode extends JSONNode {
    /**
     * Null and JSONObject.NULL both show as "null" with the type "Null".
     */
    private final Object value;

    JSONLeafNode(JSONNode parent, String name, Object value) {
        super(parent, name);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
