package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelNode;

/** Accepts what both filters accept. */
final class CombinedFilter implements ModelFilter {
    private final ModelFilter first;
    private final ModelFilter second;

    CombinedFilter(AbstractSessionFrame frame, ModelFilter first, ModelFilter second) {
        this.first = first;
        this.second = second;
    }

    public boolean accept(ModelNode node) {
        return first.accept(node) && second.accept(node);
    }
}
