package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JSONObjectImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** An object: one child per key, in the order of the body. */
public class JSONPropertyNode extends JSONNode {
    private final JSONObject object;

    JSONPropertyNode(JSONNode parent, String name, JSONObject object) {
        super(parent, name);
        this.object = object;
    }

    @Override
    public Object getValue() {
        return object;
    }

    public JSONObjectImpl getObject() {
        // Editing needs a JSONObjectImpl to insert at a position. Any other JSONObject throws
        // IllegalStateException.
        if (object instanceof JSONObjectImpl) {
            return (JSONObjectImpl) object;
        }
        throw new IllegalStateException("对象不可编辑");
    }

    @Override
    protected List<JSONNode> createChildren() {
        List<JSONNode> children = new ArrayList<>();
        // Children follow the iteration order of the object's keySet.
        for (String key : object.keySet()) {
            children.add(create(this, key, object.opt(key)));
        }
        return children;
    }

    public void addProperty(String key, Object value) {
        // Appends, since the index equals the current key count.
        insertProperty(key, object.length(), value);
    }

    public void insertProperty(String key, int index, Object value) {
        getObject().set(key, index, value);
        structureChanged();
    }

    @Override
    protected void removeChild(JSONNode child) {
        // A property child's name is its key.
        object.remove(child.getName());
        structureChanged();
    }
}
