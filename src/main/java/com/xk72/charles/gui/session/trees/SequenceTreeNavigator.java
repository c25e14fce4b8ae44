package com.xk72.charles.gui.session.trees;

/** The sequence navigator in its list form (beside the detail view). */
public class SequenceTreeNavigator extends SequenceTree {
    /**
     * The one-level sequence tree, built on the given model.
     */
    public SequenceTreeNavigator(SequenceTreeModel model) {
        super(model);
    }
}
