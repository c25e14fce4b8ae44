package com.xk72.charles.gui.navigator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * A navigator of a session (structure tree, sequence table or tree): its component, its model and
 * its selection. Listeners hear "select" when the selection changes, and the actions that switch
 * navigators send their own commands through it.
 */
public abstract class NavigatorContext<T> {
    public static final String SELECT = "select";
    private static final String KEY = NavigatorContext.class.getName();

    private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

    /** Ties the component to this navigator so forComponent finds it. */
    protected final void register(JComponent component) {
        component.putClientProperty(KEY, this);
    }

    public static NavigatorContext<?> forComponent(JComponent component) {
        return (NavigatorContext<?>) component.getClientProperty(KEY);
    }

    public abstract JComponent getComponent();

    public abstract Object getModel();

    /** The view the user works in; by default the component. */
    public Object getView() {
        return getComponent();
    }

    /** The selected nodes, or null when nothing is selected. */
    public abstract T[] getSelection();

    public T[] getNodes() {
        return getSelection();
    }

    public abstract boolean selectNode(T node);

    public abstract boolean selectNodes(T[] nodes);

    public void addNavigatorListener(ActionListener l) {
        listeners.add(l);
    }

    public void removeNavigatorListener(ActionListener l) {
        listeners.remove(l);
    }

    public void fireNavigatorEvent(ActionEvent event) {
        for (ActionListener l : listeners) {
            l.actionPerformed(event);
        }
    }

    protected void fireSelectionChanged() {
        fireNavigatorEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, SELECT));
    }
}
