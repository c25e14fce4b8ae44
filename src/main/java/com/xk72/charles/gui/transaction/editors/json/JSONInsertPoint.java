package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JSONNode;

/** Where dropped or pasted JSON nodes go: a container node and the index among its children. */
final class JSONInsertPoint {
    private final JSONNode parent;
    private final int index;

    JSONInsertPoint(JSONNode parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    JSONNode getParent() {
        return parent;
    }

    int getIndex() {
        return index;
    }
}
