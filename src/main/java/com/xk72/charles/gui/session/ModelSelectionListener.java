/*
 * Moves the frame's selection to a model node flagged with the "选择" property, then clears the flag
 * so each flag causes one selection. Added nodes are selected later on the Swing event thread,
 * changed nodes are selected at once, and removals are ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelNode;

import javax.swing.SwingUtilities;

final class ModelSelectionListener implements ModelDescendantListener {
    private AbstractSessionFrame frame;

    ModelSelectionListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    public final void modelDescendantAdded(ModelEvent event) {
        ModelNode subject = event.getSubject();
        if (subject.getProperty("选择") != null) {
            // after the navigators have taken in the new node
            SwingUtilities.invokeLater(() -> frame.select(subject));
            // The flag is cleared at once, before the deferred select runs.
            subject.removeProperty("选择");
        }
    }

    public final void modelDescendantChanged(ModelEvent event) {
        ModelNode source = (ModelNode) event.getSource();
        if (source.getProperty("选择") != null) {
            frame.select(source);
            source.removeProperty("选择");
        }
    }

    public final void modelDescendantRemoved(ModelEvent event) {
    }
}
