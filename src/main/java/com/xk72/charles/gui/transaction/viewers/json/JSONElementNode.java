package com.xk72.charles.gui.transaction.viewers.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** An array: one child per element, named [0], [1] ... */
public class JSONElementNode extends JSONNode {
    private final JSONArray array;

    JSONElementNode(JSONNode parent, String name, JSONArray array) {
        super(parent, name);
        this.array = array;
    }

    @Override
    public Object getValue() {
        return array;
    }

    public JSONArray getArray() {
        return array;
    }

    @Override
    protected List<JSONNode> createChildren() {
        List<JSONNode> children = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Children are named by position and remade after each change, so the names follow the
            // current order.
            children.add(create(this, "[" + i + "]", array.opt(i)));
        }
        return children;
    }

    /**
     * The index is clamped to 0..length: on a 2-element array, -3 inserts at the front and 99
     * appends. Null is stored as JSONObject.NULL so the element is a JSON null. The array is
     * rebuilt in the new order.
     */
    public void insertElement(int index, Object value) {
        List<Object> items = new ArrayList<>(array.length() + 1);
        for (int i = 0; i < array.length(); i++) {
            items.add(array.opt(i));
        }
        items.add(Math.max(0, Math.min(index, items.size())), value == null ? JSONObject.NULL : value);
        replaceAll(items);
    }

    public void addElement(Object value) {
        insertElement(array.length(), value);
    }

    public void moveUp(JSONNode child) {
        swap(child.getIndex(), child.getIndex() - 1);
    }

    public void moveDown(JSONNode child) {
        swap(child.getIndex(), child.getIndex() + 1);
    }

    /**
     * Positions outside the array, such as the first element moving up, the last moving down, or
     * -1 for a node not found, do nothing.
     */
    private void swap(int a, int b) {
        if (a < 0 || b < 0 || a >= array.length() || b >= array.length()) {
            return;
        }
        Object va = array.opt(a);
        array.put(a, array.opt(b));
        array.put(b, va);
        structureChanged();
    }

    @Override
    protected void removeChild(JSONNode child) {
        // Removes by the child's current position; children are remade afterwards.
        array.remove(child.getIndex());
        structureChanged();
    }

    private void replaceAll(List<Object> items) {
        array.clear();
        for (Object item : items) {
            array.put(item);
        }
        structureChanged();
    }
}
