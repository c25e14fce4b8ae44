package com.xk72.charles.gui.find;

/** Where a search looks: the whole session, the selected node, or the locations matching a path. */
public enum FindOptions$Scope {
    /**
     * PATH with an empty or null path searches the whole root, with no path filter.
     */
    SESSION, SELECTION, PATH
}
