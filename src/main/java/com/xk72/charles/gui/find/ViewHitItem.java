package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

final class ViewHitItem extends AbstractAction {
    private final ResultsMouseListener listener;
    private final TreePath path;

    ViewHitItem(ResultsMouseListener listener, String name, TreePath path) {
        super(name);
        this.listener = listener;
        this.path = path;
    }

    public void actionPerformed(ActionEvent e) {
        // The last path component must be a ModelNodeHit; any other node makes this cast throw.
        listener.dialog.showRelatedViewer((ModelNodeHit) path.getLastPathComponent());
    }
}
