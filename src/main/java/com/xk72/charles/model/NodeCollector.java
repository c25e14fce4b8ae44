package com.xk72.charles.model;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Expands a selection of nodes (sessions, hosts, paths, groups, transactions) into the
 * transactions below them, in tree order and without repeats.
 */
public class NodeCollector {
    private final List<Transaction> transactions;
    /**
     * An identity set: a transaction reached twice, say through a group and through its host, is
     * added once, whatever equals says.
     */
    private final Set<Transaction> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private ModelNode[] nodes;

    public NodeCollector() {
        this(new ArrayList<>());
    }

    /** Collects into the given list. */
    public NodeCollector(List<Transaction> transactions) {
        this.transactions = transactions;
        // Transactions already in the given list count as seen, so collecting never adds them a
        // second time.
        seen.addAll(transactions);
    }

    public void setNodes(ModelNode[] nodes) {
        this.nodes = nodes;
    }

    /** Collects below the nodes given to setNodes. */
    public List<Transaction> collect() {
        // Without setNodes this returns the list as it stands and collects nothing.
        return nodes != null ? collect(nodes) : transactions;
    }

    /**
     * Each call appends to the same list, so repeated calls build up one result without repeats.
     */
    public List<Transaction> collect(ModelNode[] nodes) {
        for (ModelNode node : nodes) {
            collect(node);
        }
        return transactions;
    }

    private void collect(ModelNode node) {
        if (node instanceof Transaction) {
            add((Transaction) node);
        } else if (node instanceof ModelNodeGroup) {
            for (ModelNode contained : ((ModelNodeGroup) node).getContained()) {
                collect(contained);
            }
        } else if (node != null) {
            for (ModelNode child : node.getChildren()) {
                collect(child);
            }
        }
    }

    /** Adds the transactions of the same session whose Referer is the given transaction's URL. */
    public void collectRelated(Transaction transaction) {
        // Climbs to the root, so the search covers the whole tree this transaction sits in.
        ModelNode root = transaction;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // The Referer must equal this text exactly, including the port when set and the query.
        String url = transaction.toString();
        // A separate collector walks the whole tree, so only the matches reach this one's list.
        for (Transaction t : new NodeCollector().collect(new ModelNode[]{root})) {
            Fields header = t.getRequestHeader();
            if (t != transaction && header != null && url.equals(header.getField("Referer"))) {
                add(t);
            }
        }
    }

    private void add(Transaction t) {
        if (seen.add(t)) {
            transactions.add(t);
        }
    }

    /** The collected transactions. */
    public List<Transaction> getNodes() {
        return transactions;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }
}
