package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeGroup;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The session as a tree: hosts, paths, transactions. With hosts in focus, the others go into one
 * group at the end. Model events (from any thread) are applied on the event thread.
 */
public class StructureTreeModel implements TreeModel, ModelTree.PathSource, ModelDescendantListener {
    private final Session session;
    private final FocusManager focusManager;
    private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();
    // the children shown, per node the tree has asked about
    private final Map<Object, List<ModelNode>> shown = new IdentityHashMap<>();
    private final Map<ModelNode, Comparator<ModelNode>> comparators = new HashMap<>();
    private ModelNodeGroup others;
    private ModelFilter filter;
    private final ChangeListener focusListener = e -> SwingUtilities.invokeLater(this::reload);

    public StructureTreeModel(Session session, FocusManager focusManager) {
        this.session = session;
        this.focusManager = focusManager;
        session.addModelDescendantListener(this);
        if (focusManager != null) {
            focusManager.addHostFocusListener(focusListener);
        }
    }

    /** Stops following the session and the focused hosts, when the frame showing it closes. */
    public void dispose() {
        session.removeModelDescendantListener(this);
        if (focusManager != null) {
            focusManager.removeHostFocusListener(focusListener);
        }
    }

    public void setFilter(ModelFilter filter) {
        this.filter = filter;
        reload();
    }

    public Comparator<ModelNode> getComparator(ModelNode node) {
        return comparators.get(node);
    }

    public void setComparator(ModelNode node, Comparator<ModelNode> comparator) {
        comparators.put(node, comparator);
        shown.remove(node);
        TreePath path = getTreePath(node);
        if (path != null) {
            fire(new TreeModelEvent(this, path), 3);
        }
    }

    private void reload() {
        shown.clear();
        fire(new TreeModelEvent(this, new TreePath(session)), 3);
    }

    private List<ModelNode> compute(Object parent) {
        if (parent instanceof ModelNodeGroup) {
            return ((ModelNodeGroup) parent).getContained();
        }
        List<ModelNode> children = new ArrayList<>();
        for (ModelNode child : ((ModelNode) parent).getChildren()) {
            if (filter == null || filter.accept(child)) {
                children.add(child);
            }
        }
        Comparator<ModelNode> comparator = comparators.get(parent);
        if (comparator != null) {
            children.sort(comparator);
        }
        if (parent == session && focusManager != null && focusManager.hasFocus()) {
            List<ModelNode> unfocused = new ArrayList<>();
            for (ModelNode child : children) {
                if (!focusManager.isFocused(child)) {
                    unfocused.add(child);
                }
            }
            children.removeAll(unfocused);
            if (!unfocused.isEmpty()) {
                others = new ModelNodeGroup("其他主机", unfocused);
                children.add(others);
            }
        }
        return children;
    }

    private List<ModelNode> children(Object parent) {
        return shown.computeIfAbsent(parent, this::compute);
    }

    public Object getRoot() {
        return session;
    }

    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return isLeaf(parent) ? 0 : children(parent).size();
    }

    public boolean isLeaf(Object node) {
        return node instanceof Transaction;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        return parent == null || child == null ? -1 : children(parent).indexOf(child);
    }

    public TreePath getTreePath(ModelNode node) {
        List<Object> path = new ArrayList<>();
        for (ModelNode n = node; n != null; n = n.getParent()) {
            path.add(n);
            if (n == session) {
                break;
            }
        }
        if (path.get(path.size() - 1) != session) {
            return null;
        }
        Collections.reverse(path);
        if (path.size() > 1 && others != null && children(session).contains(others)
                && others.getContained().contains(path.get(1))) {
            path.add(1, others);
        }
        for (int i = 1; i < path.size(); i++) {
            if (getIndexOfChild(path.get(i - 1), path.get(i)) < 0) {
                return null;
            }
        }
        return new TreePath(path.toArray());
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    /** type: 0 inserted, 1 changed, 3 structure changed */
    private void fire(TreeModelEvent e, int type) {
        for (TreeModelListener l : listeners) {
            if (type == 0) {
                l.treeNodesInserted(e);
            } else if (type == 1) {
                l.treeNodesChanged(e);
            } else {
                l.treeStructureChanged(e);
            }
        }
    }

    /** Brings the shown children of the node up to date, as cheaply as the change allows. */
    private void refresh(ModelNode parent) {
        if (parent == null || (parent != session && filter != null)) {
            // a filtered tree may show or hide whole branches: start again from the top
            if (parent != null && filter != null) {
                reload();
            }
            return;
        }
        List<ModelNode> old = shown.get(parent);
        if (old == null) {
            return;
        }
        TreePath path = getTreePath(parent);
        List<ModelNode> now = compute(parent);
        shown.put(parent, now);
        if (path == null) {
            return;
        }
        if (now.size() > old.size() && now.subList(0, old.size()).equals(old)) {
            int[] indices = new int[now.size() - old.size()];
            Object[] added = new Object[indices.length];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = old.size() + i;
                added[i] = now.get(old.size() + i);
            }
            fire(new TreeModelEvent(this, path, indices, added), 0);
        } else if (!now.equals(old)) {
            fire(new TreeModelEvent(this, path), 3);
        }
    }

    private void changed(ModelNode node) {
        ModelNode parent = node.getParent();
        List<ModelNode> siblings = parent != null ? shown.get(parent) : null;
        int index = siblings != null ? siblings.indexOf(node) : -1;
        TreePath path = index >= 0 ? getTreePath(parent) : null;
        if (path != null) {
            fire(new TreeModelEvent(this, path, new int[]{index}, new Object[]{node}), 1);
        }
    }

    public void modelDescendantAdded(ModelEvent event) {
        ModelNode parent = (ModelNode) event.getSource();
        if (SwingUtilities.isEventDispatchThread()) {
            // a node added from the GUI (compose) is in the tree before its selection is asked for
            refresh(parent);
        } else {
            SwingUtilities.invokeLater(() -> refresh(parent));
        }
    }

    public void modelDescendantRemoved(ModelEvent event) {
        ModelNode parent = (ModelNode) event.getSource();
        SwingUtilities.invokeLater(() -> refresh(parent));
    }

    public void modelDescendantChanged(ModelEvent event) {
        ModelNode node = event.getSubject();
        SwingUtilities.invokeLater(() -> changed(node));
    }
}
