package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * A tree table row whose value is read from a bean property of an object, each time it is shown.
 */
public class PropertyTreeTableNode extends DefaultTreeTableNode {
    private final Object bean;
    private final Method getter;

    public PropertyTreeTableNode(String name, Object bean, String property) {
        super(name);
        this.bean = bean;
        Method m;
        try {
            // Only a read method is looked up, named "get" plus the capitalised property, e.g.
            // "size" gives getSize.
            m = new PropertyDescriptor(property, bean.getClass(), "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1), null).getReadMethod();
        } catch (IntrospectionException e) {
            // A property without such a getter leaves the node showing null rather than failing
            // construction.
            m = null;
        }
        this.getter = m;
    }

    @Override
    public Object getValue() {
        try {
            return getter == null ? null : getter.invoke(bean);
        } catch (ReflectiveOperationException e) {
            // A getter that throws shows its exception's text as the value; the cause is the
            // getter's own exception.
            return e.getCause() != null ? e.getCause().toString() : e.toString();
        }
    }

    @Override
    public Object getValueAt(int column) {
        // Column 0 is the node itself for the tree column; every other column shows the property
        // value.
        return column == 0 ? this : getValue();
    }
}
