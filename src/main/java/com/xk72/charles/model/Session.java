package com.xk72.charles.model;

/**
 * The root of a recording: its children are Hosts. A session is dirty once nodes were added or
 * removed since it was created, cleared or marked clean (saved).
 */
public class Session extends ModelNode {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a loaded session starts clean. Volatile, because proxy threads set it while
     * other threads read it.
     */
    private transient volatile boolean dirty;

    /** Files the transaction under its Host and Path, creating them as needed. */
    public synchronized void addTransaction(Transaction transaction) {
        // Runs under this session's lock, so two exchanges for a new host create one Host, not
        // two.
        Path node = findHost(transaction.getProtocol(), transaction.getHost(), transaction.getPort());
        String path = transaction.getPath();
        if (path != null) {
            // Empty segments from leading, trailing or doubled slashes are skipped: "/a//b/" files
            // under "a" then "b", the same place as "/a/b".
            for (String segment : path.split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                Path next = node.getPath(segment);
                if (next == null) {
                    next = new Path(segment);
                    node.addChild(next);
                }
                node = next;
            }
        }
        // With a null path the transaction sits directly under its Host.
        node.addChild(transaction);
    }

    public void addEditableTransaction(EditableTransaction transaction) {
        addTransaction(transaction);
    }

    /** Moves every transaction of the other session into this one. */
    public void addSession(Session other) {
        // Merging a session into itself, or a null one, does nothing.
        if (other == null || other == this) {
            return;
        }
        NodeCollector collector = new NodeCollector();
        // All transactions are gathered before any is added, so the adding never changes a tree
        // that is still being walked.
        collector.collect(new ModelNode[]{other});
        for (Transaction transaction : collector.getTransactions()) {
            addTransaction(transaction);
        }
    }

    private Host findHost(String protocol, String hostName, int port) {
        for (Host host : childrenOf(Host.class)) {
            if (host.matches(protocol, hostName, port)) {
                return host;
            }
        }
        // No host matched, so a new one is appended to the session.
        Host host = new Host(protocol, hostName, port);
        addChild(host);
        return host;
    }

    @Override
    public void clear() {
        super.clear();
        // Reset after super.clear(), so the removals it reports do not leave a cleared session
        // dirty.
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    protected void fireDescendant(int type, ModelEvent event) {
        // Only adding or removing nodes marks the session dirty. A change to an existing node does
        // not.
        if (type != CHANGED) {
            dirty = true;
        }
        super.fireDescendant(type, event);
    }
}
