package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.session.SequenceHost;
import com.xk72.charles.gui.session.navigation.SequenceNavigator;
import com.xk72.charles.gui.session.tables.SequenceTableModel;
import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** The sequence as a one-level tree: the rows of a SequenceTableModel under the session. */
public class SequenceTreeModel implements TreeModel, ModelTree.PathSource, SequenceNavigator {
    private final SequenceTableModel rows;
    private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();

    public SequenceTreeModel(Session session, SequenceHost host) {
        rows = new SequenceTableModel(session, host);
        // Table events become tree events under the session: an insert range becomes child
        // indices, a single-row update becomes a node change, and anything else (deletes,
        // multi-row updates, a first row of -1) becomes a structure change.
        rows.addTableModelListener(e -> {
            TreePath root = new TreePath(rows.getSession());
            if (e.getType() == TableModelEvent.INSERT && e.getFirstRow() >= 0) {
                // The range is inclusive; rows 5 to 7 inserted give indices {5, 6, 7}.
                int[] indices = new int[e.getLastRow() - e.getFirstRow() + 1];
                Object[] children = new Object[indices.length];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = e.getFirstRow() + i;
                    children[i] = rows.getTransaction(indices[i]);
                }
                TreeModelEvent event = new TreeModelEvent(this, root, indices, children);
                listeners.forEach(l -> l.treeNodesInserted(event));
            } else if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0 && e.getFirstRow() == e.getLastRow()) {
                TreeModelEvent event = new TreeModelEvent(this, root, new int[]{e.getFirstRow()}, new Object[]{rows.getTransaction(e.getFirstRow())});
                listeners.forEach(l -> l.treeNodesChanged(event));
            } else {
                TreeModelEvent event = new TreeModelEvent(this, root);
                listeners.forEach(l -> l.treeStructureChanged(event));
            }
        });
    }

    public SequenceHost getHost() {
        return rows.getHost();
    }

    public void setFilter(ModelFilter filter) {
        rows.setFilter(filter);
    }

    public void setMaxTransactions(int max) {
        rows.setMaxTransactions(max);
    }

    public Object getRoot() {
        return rows.getSession();
    }

    /**
     * The parent is not checked, because only the session has children here.
     */
    public Object getChild(Object parent, int index) {
        return rows.getTransaction(index);
    }

    public int getChildCount(Object parent) {
        return parent == rows.getSession() ? rows.getRowCount() : 0;
    }

    public boolean isLeaf(Object node) {
        return node != rows.getSession();
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        // Any object other than the session as parent gives -1.
        return parent == rows.getSession() ? rows.indexOf((ModelNode) child) : -1;
    }

    public TreePath getTreePath(ModelNode node) {
        // Null when the node is not one of the rows this model shows.
        return rows.indexOf(node) >= 0 ? new TreePath(new Object[]{rows.getSession(), node}) : null;
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }
}
