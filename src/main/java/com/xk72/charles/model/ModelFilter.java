package com.xk72.charles.model;

/** Decides which nodes a navigator shows. */
public interface ModelFilter {
    /**
     * Called for each node; returning false keeps that node out of the navigator.
     */
    boolean accept(ModelNode node);
}
