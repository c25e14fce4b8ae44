package com.xk72.charles.gui.lib;

import javax.swing.tree.DefaultTreeCellRenderer;

/** A tree renderer without folder and leaf icons, for tree tables. */
public class CharlesBasicTreeCellRenderer extends DefaultTreeCellRenderer {
    public CharlesBasicTreeCellRenderer() {
        // Null for all three node states leaves only the node text.
        setLeafIcon(null);
        setOpenIcon(null);
        setClosedIcon(null);
    }
}
