package com.xk72.charles.gui.transaction.viewers.lib;

/** A value with a label, shown as a labelled row in a viewer tree. */
public class NamedValue {
    private final String name;
    /**
     * Not final, unlike the name: setValue replaces it in place, and toString shows the current
     * value.
     */
    private Object value;

    public NamedValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
