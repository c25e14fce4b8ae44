package com.xk72.charles.gui.session;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.PublishGistAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.transaction.frames.ViewPanel;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.RepeatEngine;

/** What the frame's compose, repeat, validate and publish actions do with the selected transaction. */
public final class TransactionManager {
    /**
     * The single shared instance, created eagerly.
     */
    private static final TransactionManager INSTANCE = new TransactionManager();

    private TransactionManager() {
    }

    public static TransactionManager getInstance() {
        return INSTANCE;
    }

    /** Adds an editable copy beside the transaction; it is sent when its editor executes it. */
    public void compose(Transaction transaction) {
        // Run directly with a null event rather than from a component.
        new TransactionComposeAction(transaction).actionPerformed(null);
    }

    /**
     * Sends the request once more through the proxy; the result lands in the same session. A
     * composed request is sent as edited: the editors showing it write their edits back first.
     */
    public void repeat(Transaction transaction) {
        // Only a composed transaction needs its edits written back. An edit that is refused
        // cancels the repeat.
        if (transaction instanceof EditableTransaction && !commitEdits()) {
            return;
        }
        new RepeatEngine(new ModelNode[]{transaction}).execute();
    }

    /** False while an edit in the selected frame's view is not valid. */
    private static boolean commitEdits() {
        // Only a session frame's current view is asked. Any other frame, or a frame with no view,
        // lets the repeat go ahead.
        SavableJPanel frame = CharlesFrame.getInstance().getSelectedFrame();
        ViewPanel panel = frame instanceof AbstractSessionFrame ? ((AbstractSessionFrame) frame).getCurrentViewPanel() : null;
        return panel == null || panel.canClose();
    }

    public void advancedRepeat(Transaction transaction, ComposeConfiguration configuration) {
        new AdvancedRepeatAction(transaction).actionPerformed(null);
    }

    public void validate(Transaction transaction) {
        new ValidateAction(transaction).actionPerformed(null);
    }

    public void publishGist(Transaction transaction) {
        new PublishGistAction(transaction).actionPerformed(null);
    }
}
