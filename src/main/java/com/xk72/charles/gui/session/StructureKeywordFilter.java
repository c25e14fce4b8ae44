package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

import java.util.Locale;

/** Keeps a structure node when its name or any node below it contains the keyword, ignoring case. */
class StructureKeywordFilter implements ModelFilter {
    private final String keyword;

    StructureKeywordFilter(AbstractSessionFrame frame, String keyword) {
        // Lowered once here. Each candidate text is lowered in matches, also with the root locale.
        this.keyword = keyword.toLowerCase(Locale.ROOT);
    }

    protected boolean matches(String text) {
        return text.toLowerCase(Locale.ROOT).contains(keyword);
    }

    public final boolean accept(ModelNode node) {
        // Paths match on their full path name, and other nodes on their string form.
        String text = node instanceof Path ? ((Path) node).getFullPathName() : String.valueOf(node);
        if (text != null && matches(text)) {
            return true;
        }
        // A node with no match of its own is kept if any descendant matches, so matching leaves
        // keep their ancestors visible.
        for (ModelNode child : node.getChildren()) {
            if (accept(child)) {
                return true;
            }
        }
        return false;
    }
}
