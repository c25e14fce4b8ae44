package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Shows what is selected in the active navigator: one node in its viewer, several as a summary. */
final class NavigatorSelectionListener implements ActionListener {
    private final AbstractSessionFrame frame;

    NavigatorSelectionListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        // Ignores other commands and any selection from a navigator that is not the active one.
        if (!NavigatorContext.SELECT.equals(e.getActionCommand()) || e.getSource() != frame.activeNavigator()) {
            return;
        }
        show(frame, frame.activeNavigator().getSelection());
    }

    static void show(AbstractSessionFrame frame, ModelNode[] nodes) {
        // Nothing was selected before and nothing is selected now, so there is nothing to do.
        if (nodes == null && frame.selectedNodes == null) {
            return;
        }
        // The previous nodes lose their protection before the new ones get it, so a node in both
        // sets keeps it.
        if (frame.selectedNodes != null) {
            for (ModelNode node : frame.selectedNodes) {
                node.removeProperty("RecordingLimitListener.DontExpire");
            }
        }
        try {
            if (nodes == null) {
                frame.clearViewer();
            } else {
                frame.selectedNodes = nodes;
                // the recording limit must not drop a transaction while it is on view
                for (ModelNode node : nodes) {
                    node.putProperty("RecordingLimitListener.DontExpire", Boolean.TRUE);
                }
                // One node opens its own viewer, and several are shown together.
                if (nodes.length == 1) {
                    frame.viewModelNode(nodes[0]);
                } else {
                    frame.viewModelNodes(nodes);
                }
            }
        } catch (ViewChangeFailedException ignore) {
            // the current viewer keeps unsaved edits
        }
        // Selection actions are switched once the switchboard exists, even when the view change
        // was refused.
        if (frame.actionSwitchboard != null) {
            frame.switchSelectionActions();
        }
    }
}
