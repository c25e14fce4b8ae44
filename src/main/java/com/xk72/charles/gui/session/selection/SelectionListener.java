package com.xk72.charles.gui.session.selection;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.ModelNode;

/** A view that can show a given node or search hit. */
public interface SelectionListener {
    /**
     * Returns whether the node was found and shown.
     */
    boolean select(ModelNode node);

    void select(ModelNodeHit hit);
}
