package com.xk72.charles.gui.find;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** The results tree; a hit shows its HTML context as its tooltip too. */
final class AdvancedFindDialog$11 extends JTree {
    AdvancedFindDialog$11(AdvancedFindDialog dialog, TreeModel model) {
        super(model);
        setToolTipText("");
    }

    @Override
    public String getToolTipText(java.awt.event.MouseEvent e) {
        javax.swing.tree.TreePath path = getPathForLocation(e.getX(), e.getY());
        return path != null && path.getLastPathComponent() instanceof ModelNodeHit ? path.getLastPathComponent().toString() : null;
    }
}
