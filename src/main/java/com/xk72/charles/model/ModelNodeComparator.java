package com.xk72.charles.model;

import java.util.Comparator;

/** The orders a navigator can sort a node's children by; NONE keeps the recorded order. */
public enum ModelNodeComparator {
    /**
     * NONE has no comparator: a null from getComparator means keep the recorded order, not sort.
     */
    NONE("记录顺序", null),
    NAME("名称", Comparator.comparing(ModelNode::toString, String.CASE_INSENSITIVE_ORDER)),
    /**
     * A node that is not Timed compares as one whose start time is null.
     */
    START_TIME("开始时间", (a, b) -> new TransactionStartComparator().compare(timed(a), timed(b)));

    private final String name;
    private final Comparator<ModelNode> comparator;

    ModelNodeComparator(String name, Comparator<ModelNode> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    public String getName() {
        return name;
    }

    public Comparator<ModelNode> getComparator() {
        return comparator;
    }

    private static Timed timed(ModelNode node) {
        // Lets a non-Timed node, such as a Host or a group, take part in a start-time sort.
        return node instanceof Timed ? (Timed) node : () -> null;
    }
}
