package com.xk72.charles.model;

import com.xk72.net.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the recorded model: Session > Host > Path > Transaction. Structural changes are
 * announced to the node's ModelListeners and, up the parent chain, to every ModelDescendantListener.
 * Events are fired on the thread that made the change, outside the node's lock.
 */
public class ModelNode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Event kinds passed to fire and fireDescendant.
     */
    static final int ADDED = 0, REMOVED = 1, CHANGED = 2;

    private ModelNode parent;
    /**
     * Replaced, not cleared, in clone, so the copy shares no list with the original.
     */
    private ArrayList<ModelNode> children = new ArrayList<>();
    // Properties are view state (selection marks, viewer choices); they are not saved.
    private transient Map<String, Object> properties;
    /**
     * Created on first add. Because it is transient it is null again after deserialization, so
     * readers check for null.
     */
    private transient List<ModelListener> listeners;
    private transient List<ModelDescendantListener> descendantListeners;

    public ModelNode getParent() {
        return parent;
    }

    /** A snapshot of the children, safe to iterate while the model changes. */
    public synchronized List<ModelNode> getChildren() {
        return new ArrayList<>(children);
    }

    public void addChild(ModelNode child) {
        // The child leaves its old parent first, firing REMOVED there. The two nodes' locks are
        // taken one after the other, never nested. Re-adding a child to the same parent moves it
        // to the end.
        if (child.parent != null) {
            child.remove();
        }
        synchronized (this) {
            children.add(child);
            child.parent = this;
        }
        fire(ADDED, new ModelEvent(this, child));
    }

    public boolean removeChild(ModelNode child) {
        synchronized (this) {
            // If this is not a child, nothing changes and no event fires.
            if (!children.remove(child)) {
                return false;
            }
            child.parent = null;
        }
        fire(REMOVED, new ModelEvent(this, child));
        return true;
    }

    /** Removes this node from its parent. */
    public void remove() {
        // The parent is read once, so a concurrent removal cannot null it between the check and
        // the call.
        ModelNode p = parent;
        if (p != null) {
            p.removeChild(this);
        }
    }

    /** Removes every child. */
    public void clear() {
        // Works on a snapshot and fires one REMOVED per child.
        for (ModelNode child : getChildren()) {
            removeChild(child);
        }
    }

    /** Orders the children by start time, and their children too when recursive. */
    public void sortChildren(boolean recursive) {
        List<ModelNode> snapshot;
        synchronized (this) {
            // Sorted under the lock; the children are then sorted from the snapshot outside it, so
            // only one node's lock is held at a time. Children fire CHANGED before this node does,
            // even when no order changed.
            children.sort(ModelNodeComparator.START_TIME.getComparator());
            snapshot = new ArrayList<>(children);
        }
        if (recursive) {
            for (ModelNode child : snapshot) {
                child.sortChildren(true);
            }
        }
        fireChanged();
    }

    /** Tells the listeners that this node's content changed. */
    public void fireChanged() {
        fire(CHANGED, new ModelEvent(this, this));
    }

    private void fire(int type, ModelEvent event) {
        // Copy-on-write lists let a listener add or remove listeners while events are being
        // delivered.
        List<ModelListener> ls = listeners;
        if (ls != null) {
            for (ModelListener l : ls) {
                if (type == ADDED) {
                    l.modelChildAdded(event);
                } else if (type == REMOVED) {
                    l.modelChildRemoved(event);
                } else {
                    l.modelChanged(event);
                }
            }
        }
        // This node's own listeners are told first, then the descendant listeners from here up to
        // the root. ADDED and REMOVED start at this node, but CHANGED starts at the parent, so a
        // node's descendant listeners never hear of its own change.
        for (ModelNode n = type == CHANGED ? parent : this; n != null; n = n.parent) {
            n.fireDescendant(type, event);
        }
    }

    protected void fireDescendant(int type, ModelEvent event) {
        List<ModelDescendantListener> ls = descendantListeners;
        if (ls != null) {
            for (ModelDescendantListener l : ls) {
                if (type == ADDED) {
                    l.modelDescendantAdded(event);
                } else if (type == REMOVED) {
                    l.modelDescendantRemoved(event);
                } else {
                    l.modelDescendantChanged(event);
                }
            }
        }
    }

    public synchronized void addModelListener(ModelListener l) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(l);
    }

    public synchronized void removeModelListener(ModelListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    public synchronized void addModelDescendantListener(ModelDescendantListener l) {
        if (descendantListeners == null) {
            descendantListeners = new CopyOnWriteArrayList<>();
        }
        descendantListeners.add(l);
    }

    public synchronized void removeModelDescendantListener(ModelDescendantListener l) {
        if (descendantListeners != null) {
            descendantListeners.remove(l);
        }
    }

    public synchronized Object getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }

    public synchronized void putProperty(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }

    public synchronized void removeProperty(String key) {
        if (properties != null) {
            properties.remove(key);
        }
    }

    /** The location this node stands for, or null when it has none (a session). */
    public Location toLocation() {
        return null;
    }

    /** A detached copy: no parent, no children, no listeners; the properties are copied. */
    @Override
    public Object clone() {
        try {
            // A shallow copy comes first; every link to the tree and its listeners is then cut so
            // the copy starts detached. Property values themselves are shared.
            ModelNode copy = (ModelNode) super.clone();
            copy.parent = null;
            copy.children = new ArrayList<>();
            copy.listeners = null;
            copy.descendantListeners = null;
            synchronized (this) {
                // Copied under the lock so a concurrent putProperty cannot change the map during
                // the copy.
                copy.properties = properties != null ? new HashMap<>(properties) : null;
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new InternalError(e);
        }
    }

    /** Children of the given type, in order. */
    @SuppressWarnings("unchecked")
    synchronized <T extends ModelNode> List<T> childrenOf(Class<T> type) {
        List<T> list = new ArrayList<>();
        // Filtered under the lock; the returned list is new on each call.
        for (ModelNode child : children) {
            if (type.isInstance(child)) {
                list.add((T) child);
            }
        }
        return list;
    }
}
