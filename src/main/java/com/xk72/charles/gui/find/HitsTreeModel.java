package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** The search results: under the session, each node with hits, and under it its hits. */
public class HitsTreeModel implements TreeModel {
    private final Session root;
    /**
     * Keys are the nodes with hits, each holding its hits in arrival order.
     */
    private final Map<ModelNode, List<ModelNodeHit>> hits = new LinkedHashMap<>();
    /**
     * Same nodes as the keys of hits, in the same order, for lookup by index. Every change must
     * update both.
     */
    private final List<ModelNode> nodes = new ArrayList<>();
    /**
     * Copy-on-write, so listeners can add or remove themselves while an event is being sent.
     */
    private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Always the sum of the hit lists' sizes.
     */
    private long hitCount;

    public HitsTreeModel(Session root) {
        this.root = root;
    }

    /**
     * Fires a change even when the model is already empty.
     */
    public void clear() {
        hits.clear();
        nodes.clear();
        hitCount = 0;
        changed();
    }

    public void add(List<ModelNodeHit> batch) {
        for (ModelNodeHit hit : batch) {
            // A node seen for the first time goes to the end of nodes. Batch order therefore
            // decides display order.
            hits.computeIfAbsent(hit.getNode(), n -> {
                nodes.add(n);
                return new ArrayList<>();
            }).add(hit);
            hitCount++;
        }
        // One event per batch, not one per hit.
        changed();
    }

    /** Removes a hit, or a node with its hits, or every node below a node removed from the session. */
    public void remove(ModelNode parent, ModelNode node) {
        if (node instanceof ModelNodeHit) {
            // For a hit, parent must be the node it was filed under; anything else changes nothing
            // but still fires an event.
            List<ModelNodeHit> list = hits.get(parent);
            if (list != null && list.remove(node)) {
                hitCount--;
                // A node whose last hit goes is dropped, so no node shows with no children.
                if (list.isEmpty()) {
                    hits.remove(parent);
                    nodes.remove(parent);
                }
            }
        } else {
            // Iterates a copy because nodes shrinks inside the loop.
            for (ModelNode n : new ArrayList<>(nodes)) {
                // Includes node itself, since isUnder counts a node as under itself.
                if (isUnder(n, node)) {
                    hitCount -= hits.remove(n).size();
                    nodes.remove(n);
                }
            }
        }
        changed();
    }

    private static boolean isUnder(ModelNode n, ModelNode ancestor) {
        // Walks up parents until null; a node matches itself.
        for (; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    public long getHitCount() {
        return hitCount;
    }

    private void changed() {
        // Always reports the whole tree from the root as changed.
        TreeModelEvent e = new TreeModelEvent(this, new TreePath(root));
        for (TreeModelListener l : listeners) {
            l.treeStructureChanged(e);
        }
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        // Compares by identity with the session.
        return parent == root ? nodes.get(index) : hits.get(parent).get(index);
    }

    public int getChildCount(Object parent) {
        if (parent == root) {
            return nodes.size();
        }
        List<ModelNodeHit> list = hits.get(parent);
        // 0 for a node with no hits, and for a hit, which is a leaf.
        return list != null ? list.size() : 0;
    }

    public boolean isLeaf(Object node) {
        return node instanceof ModelNodeHit;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        if (parent == root) {
            return nodes.indexOf(child);
        }
        List<ModelNodeHit> list = hits.get(parent);
        // -1 when the parent has no hits or child is not among them.
        return list != null ? list.indexOf(child) : -1;
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }
}
