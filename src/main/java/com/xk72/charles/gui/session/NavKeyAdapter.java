package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.actions.ClearAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Delete or Backspace in a navigator removes the selected nodes from the session. */
final class NavKeyAdapter extends KeyAdapter {
    private final AbstractSessionFrame frame;

    NavKeyAdapter(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            ModelNode[] nodes = frame.activeNavigator().getSelection();
            // With no selection, the key is left to the component. Otherwise the clear runs and
            // the key is consumed so the component does not handle it as well.
            if (nodes != null) {
                new ClearAction(nodes).actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "clear"));
                e.consume();
            }
        }
    }
}
