package com.xk72.charles;

import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelNode;

/** Keeps only the nodes under focused hosts. */
public class FocusFilter implements ModelFilter {
    private final FocusManager focusManager;

    public FocusFilter(FocusManager focusManager) {
        this.focusManager = focusManager;
    }

    public boolean accept(ModelNode node) {
        return focusManager.isFocused(node);
    }
}
