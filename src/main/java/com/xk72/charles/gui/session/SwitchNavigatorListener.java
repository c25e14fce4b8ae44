/*
 * Handles navigator-switch actions by reading the action's nodes, toggling the navigator tab for
 * the "序列" or "结构" command, and then selecting those same nodes in the frame.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.AbstractSwitchNavigatorAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SwitchNavigatorListener implements ActionListener {
    private AbstractSessionFrame frame;

    SwitchNavigatorListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    public final void actionPerformed(ActionEvent e) {
        // Events from any other source are ignored.
        if (e.getSource() instanceof AbstractSwitchNavigatorAction) {
            AbstractSwitchNavigatorAction action = (AbstractSwitchNavigatorAction) e.getSource();
            // The nodes are read before the toggle so the same selection is reapplied afterwards.
            ModelNode[] nodes = action.getNodes();
            if ("序列".equals(e.getActionCommand()))
                frame.toggleNavTab();
            else if ("结构".equals(e.getActionCommand()))
                frame.toggleNavTab();
            frame.select(nodes);
        }
    }

    /**
     * The byte argument is ignored; it delegates to the one-argument constructor.
     */
    SwitchNavigatorListener(AbstractSessionFrame frame, byte ignored) {
        this(frame);
    }
}
