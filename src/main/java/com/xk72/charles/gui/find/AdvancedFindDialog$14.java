package com.xk72.charles.gui.find;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/** Enter on a result shows it in its session. */
final class AdvancedFindDialog$14 extends AbstractAction {
    private final AdvancedFindDialog dialog;

    AdvancedFindDialog$14(AdvancedFindDialog dialog, CharlesFrame owner) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        TreePath path = dialog.tree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof ModelNodeHit) {
            dialog.showRelatedViewer((ModelNodeHit) path.getLastPathComponent());
        }
    }
}
