package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.session.SequenceHost;
import com.xk72.charles.gui.session.navigation.SequenceNavigator;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The session's transactions in the order they arrived, filtered and limited to the latest ones.
 * Model events from any thread are applied on the event thread.
 */
public class SequenceTableModel extends ExtensibleSessionSequenceTableModel implements SequenceNavigator, ModelDescendantListener {
    private final Session session;
    private final SequenceHost host;
    /**
     * all holds every known transaction in arrival order, and rows the filtered and trimmed part
     * shown. known marks the members of all by identity, so one transaction is never added twice.
     */
    private final List<Transaction> all = new ArrayList<>();
    private final List<Transaction> rows = new ArrayList<>();
    private final Map<Transaction, Boolean> known = new IdentityHashMap<>();
    private ModelFilter filter;
    /**
     * Zero or less means no limit.
     */
    private int maxTransactions;
    /**
     * Set by model threads and cleared on the event thread, hence volatile.
     */
    private volatile boolean removalPending;

    public SequenceTableModel(Session session, SequenceHost host) {
        this.session = session;
        this.host = host;
        for (Transaction t : new NodeCollector().collect(new ModelNode[]{session})) {
            all.add(t);
            known.put(t, Boolean.TRUE);
        }
        // The initial load is sorted by start time. A transaction without one compares equal to
        // any other.
        all.sort((a, b) -> a.getStartTime() == null || b.getStartTime() == null ? 0 : a.getStartTime().compareTo(b.getStartTime()));
        rebuild();
        session.addModelDescendantListener(this);
    }

    public SequenceHost getHost() {
        return host;
    }

    public Session getSession() {
        return session;
    }

    public void setFilter(ModelFilter filter) {
        this.filter = filter;
        rebuild();
        fireTableDataChanged();
    }

    public void setMaxTransactions(int max) {
        this.maxTransactions = max;
        rebuild();
        fireTableDataChanged();
    }

    private boolean accepts(Transaction t) {
        return filter == null || filter.accept(t);
    }

    private void rebuild() {
        rows.clear();
        for (Transaction t : all) {
            if (accepts(t)) {
                rows.add(t);
            }
        }
        trim();
    }

    private boolean trim() {
        if (maxTransactions > 0 && rows.size() > maxTransactions) {
            // Keeps the latest. For example, 120 rows with a limit of 100 drops the first 20.
            rows.subList(0, rows.size() - maxTransactions).clear();
            return true;
        }
        return false;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Transaction getTransaction(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int indexOf(ModelNode node) {
        return rows.indexOf(node);
    }

    private void added(List<Transaction> list) {
        int first = rows.size();
        for (Transaction t : list) {
            // removed again before this ran
            if (t.getParent() == null) {
                continue;
            }
            // put returns null only for a transaction not seen before.
            if (known.put(t, Boolean.TRUE) == null) {
                all.add(t);
                if (accepts(t)) {
                    rows.add(t);
                }
            }
        }
        // Trimming shifts every index, so the whole table is refreshed instead of reporting an
        // insert.
        if (trim()) {
            fireTableDataChanged();
        } else if (rows.size() > first) {
            fireTableRowsInserted(first, rows.size() - 1);
        }
    }

    private void removed() {
        // Removals are not tracked one by one. all and known are cut down to what the session
        // still holds.
        List<Transaction> present = new NodeCollector().collect(new ModelNode[]{session});
        Map<Transaction, Boolean> now = new IdentityHashMap<>();
        for (Transaction t : present) {
            now.put(t, Boolean.TRUE);
        }
        all.removeIf(t -> !now.containsKey(t));
        known.keySet().removeIf(t -> !now.containsKey(t));
        rebuild();
        fireTableDataChanged();
    }

    private void changed(ModelNode node) {
        // A shown row that no longer passes the filter is deleted in place; one that still passes
        // is repainted.
        int row = rows.indexOf(node);
        if (row >= 0) {
            if (accepts((Transaction) node)) {
                fireTableRowsUpdated(row, row);
            } else {
                rows.remove(row);
                fireTableRowsDeleted(row, row);
            }
        } else if (node instanceof Transaction && known.containsKey(node) && filter != null && accepts((Transaction) node)) {
            // a filter may accept a transaction once more of it is known (e.g. its response)
            rebuild();
            fireTableDataChanged();
        }
    }

    public void modelDescendantAdded(ModelEvent event) {
        // Collects every transaction under the added node, on the caller's thread.
        List<Transaction> list = new NodeCollector().collect(new ModelNode[]{event.getSubject()});
        if (!list.isEmpty() && SwingUtilities.isEventDispatchThread()) {
            added(list); // added from the GUI (compose): in the table before its selection is asked for
        } else if (!list.isEmpty()) {
            SwingUtilities.invokeLater(() -> added(list));
        }
    }

    public void modelDescendantRemoved(ModelEvent event) {
        // a clear removes node after node: one pass on the event thread covers them all
        if (!removalPending) {
            removalPending = true;
            SwingUtilities.invokeLater(() -> {
                removalPending = false;
                removed();
            });
        }
    }

    public void modelDescendantChanged(ModelEvent event) {
        ModelNode node = event.getSubject();
        if (node instanceof Transaction) {
            // Always deferred to a later event-thread pass, even when already on it.
            SwingUtilities.invokeLater(() -> changed(node));
        }
    }
}
