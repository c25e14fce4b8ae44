package com.xk72.charles.gui.transaction.viewers.lib;

import com.elnera.AMFArray;
import com.elnera.AMFBody;
import com.elnera.AMFDate;
import com.elnera.AMFHeader;
import com.elnera.AMFMessage;
import com.elnera.AMFMixedArray;
import com.elnera.AMFString;
import com.elnera.AMFUndefined;
import com.elnera.AMFValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A node of a decoded AMF message: a title and a value. Children come from the value (headers and
 * bodies of a message, keys of an object, items of an array); a new value is written back into
 * the parent's container.
 */
public class ViewerNode implements EditableViewer {
    private final ViewerNode parent;
    private String title;
    private Object value;
    private List<ViewerNode> children;

    public ViewerNode(ViewerNode parent, String title, Object value) {
        this.parent = parent;
        this.title = title;
        this.value = value;
    }

    public ViewerNode getParent() {
        return parent;
    }

    public Object getValue() {
        // An AMFString is unwrapped so callers see the plain string; other values pass through.
        return value instanceof AMFString ? ((AMFString) value).getValue() : value;
    }

    public Class<?> getValueType() {
        Object v = getValue();
        return v == null ? null : v.getClass();
    }

    /** Primitive values of containers and bodies can be changed; the message itself cannot. */
    public boolean isEditable() {
        // The root and the message, header and body nodes hold structure, not a value, so only
        // their contents are edited.
        return parent != null && !(value instanceof AMFMessage) && !(value instanceof AMFHeader) && !(value instanceof AMFBody);
    }

    public String getTypeName() {
        Object v = getValue();
        if (v == null) return "Null";
        if (v instanceof AMFValue) return ((AMFValue) v).getType();
        if (v instanceof Number) return "Number";
        if (v instanceof Boolean) return "Boolean";
        if (v instanceof String) return "String";
        if (v instanceof AMFMessage) return "AMF" + ((AMFMessage) v).getVersion();
        if (v instanceof AMFHeader) return "Header";
        if (v instanceof AMFBody) return "Body";
        return v.getClass().getSimpleName();
    }

    public void setValue(Object newValue) {
        value = newValue;
        // Cached children were built from the old value, so they are rebuilt on the next
        // getChildren.
        children = null;
        if (parent != null) {
            // The new value is written into the parent's container, so the decoded message itself
            // changes.
            parent.childChanged(this, newValue);
        }
    }

    /** Gives the node a value of the type with the old value carried over where it can be. */
    public void setValueType(Class<?> type) {
        // Boolean gives true only for "true" in any case. Double keeps a Number's value, else 0.
        // Date and Undefined start fresh, and any other type gives null.
        Object old = getValue();
        String text = old == null ? "" : old.toString();
        Object v;
        if (type == Boolean.class) {
            v = Boolean.valueOf(text);
        } else if (type == Double.class) {
            v = old instanceof Number ? ((Number) old).doubleValue() : 0d;
        } else if (type == String.class) {
            v = text;
        } else if (type == AMFDate.class) {
            v = new AMFDate(new Date());
        } else if (type == AMFUndefined.class) {
            v = new AMFUndefined();
        } else {
            v = null;
        }
        setValue(v);
    }

    private void childChanged(ViewerNode child, Object newValue) {
        Object v = value;
        // children is set here, since a child only exists after getChildren built it. A mixed
        // array is updated by key, an array by the child's position.
        if (v instanceof AMFMixedArray) {
            ((AMFMixedArray) v).put(child.title, newValue);
        } else if (v instanceof AMFArray) {
            ((AMFArray) v).set(children.indexOf(child), newValue);
        } else if (v instanceof AMFBody) {
            ((AMFBody) v).setData(newValue);
        } else if (v instanceof AMFHeader) {
            ((AMFHeader) v).setData(newValue);
        }
    }

    @Override
    public boolean canEdit() {
        // Only keys of a mixed array can be renamed; array positions and fixed titles cannot.
        return parent != null && parent.value instanceof AMFMixedArray;
    }

    @Override
    public void setTitle(String newTitle) {
        if (canEdit() && !newTitle.equals(title)) {
            AMFMixedArray map = (AMFMixedArray) parent.value;
            // The entry is moved to the new key, keeping its value.
            map.put(newTitle, map.remove(title));
            title = newTitle;
        }
    }

    public List<ViewerNode> getChildren() {
        // Built once from the value and kept until setValue. Titles are header names, "target
        // response" for bodies, keys in their order, and "[i]" for list items.
        if (children == null) {
            children = new ArrayList<>();
            Object v = value;
            if (v instanceof AMFMessage) {
                for (AMFHeader h : ((AMFMessage) v).getHeaders()) {
                    children.add(new ViewerNode(this, h.getName(), h));
                }
                for (AMFBody b : ((AMFMessage) v).getBodies()) {
                    children.add(new ViewerNode(this, b.getTarget() + " " + b.getResponse(), b));
                }
            } else if (v instanceof AMFHeader) {
                children.add(new ViewerNode(this, "Data", ((AMFHeader) v).getData()));
            } else if (v instanceof AMFBody) {
                children.add(new ViewerNode(this, "Data", ((AMFBody) v).getData()));
            } else if (v instanceof AMFMixedArray) {
                for (String key : ((AMFMixedArray) v).getKeysInOrder()) {
                    children.add(new ViewerNode(this, key, ((AMFMixedArray) v).get(key)));
                }
            } else if (v instanceof NamedValue) {
                children.add(new ViewerNode(this, ((NamedValue) v).getName(), ((NamedValue) v).getValue()));
            } else if (v instanceof List) {
                List<?> list = (List<?>) v;
                for (int i = 0; i < list.size(); i++) {
                    children.add(new ViewerNode(this, "[" + i + "]", list.get(i)));
                }
            }
        }
        return children;
    }

    /** The value column: primitives as text, containers by their size. */
    public String getValueText() {
        Object v = getValue();
        if (v instanceof AMFMixedArray || v instanceof List || v instanceof AMFMessage) {
            // Counted through getChildren, so this builds and caches the children.
            return getChildren().size() + " 项";
        }
        // Bodies, headers and named values have no value text of their own; their contents show as
        // children.
        return v == null ? "null" : v instanceof AMFBody || v instanceof AMFHeader || v instanceof NamedValue ? "" : v.toString();
    }

    @Override
    public String toString() {
        return title;
    }
}
