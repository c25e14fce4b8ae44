/*
 * Session window for validation sessions. It chooses a viewer for the selection, labels the window
 * with validation progress, supplies context menus and rebinds shared menu actions while it is the
 * active frame. init creates the transaction, path and summary viewers. viewModelNode and
 * viewModelNodes then route one validator transaction, one path, or several nodes to those
 * viewers. The repeat-and-validate action resends the source transactions on a worker thread,
 * wraps the results in a new ValidatorSession and opens that session in a new frame where
 * validation starts.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.NamedAction;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.popups.ValidatorMultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.ValidatorTransactionPopupMenu;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.RepeatEngine;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class ValidatorSessionFrame extends AbstractSessionFrame {

    /**
     * Shared by all frames and incremented on each call of the name-less constructor, so new
     * sessions are numbered 1, 2, 3 in creation order.
     */
    private static int sessionCounter = 1;
    private ValidatorTransactionViewer transactionViewer;
    private RuleMatch pathViewer;
    private ValidatorSummaryViewer summaryViewer;

    public ValidatorSessionFrame(final ValidatorSession session, final File file) {
        super(session, file);
    }

    public ValidatorSessionFrame(final ValidatorSession session) {
        super(session, "验证 " + sessionCounter++);
    }

    @Override
    public void select(final ModelNodeHit selection) {
        super.select(selection);
        // The superclass handles the selection first. The viewer then switches to the tab the hit
        // points at.
        this.transactionViewer.showHit(selection);
    }

    @Override
    protected void init() {
        this.transactionViewer = new ValidatorTransactionViewer(this);
        this.pathViewer = new RuleMatch(this);
        this.summaryViewer = new ValidatorSummaryViewer(this);
        // The viewers are assigned before super.init() runs, so they already exist during the
        // superclass's setup.
        super.init();
    }

    private final Action repeatAndValidateTransactionAction = new RepeatAndValidateAction(this, "重复&验证");

    @Override
    protected void viewModelNode(ModelNode node) {
        // A node that is neither a validator transaction nor a path leaves the current panel
        // unchanged.
        if (node instanceof ValidatorTransaction) {
            this.transactionViewer.setModelNode(node);
            this.setCurrentViewPanel(this.transactionViewer);
            return;
        }
        if (node instanceof Path) {
            this.pathViewer.setModelNode(node);
            setCurrentViewPanel(this.pathViewer);
        }
    }

    @Override
    protected void viewModelNodes(final ModelNode[] nodes) {
        this.summaryViewer.setModelNodes(nodes);
        this.setCurrentViewPanel(this.summaryViewer);
    }

    @Override
    protected void setTitleFromName(final String name) {
        final com.xk72.charles.validator.ValidatorStatistics statistics;
        (statistics = new com.xk72.charles.validator.ValidatorStatistics()).addSession(this.session);
        final int percentComplete;
        // The percentage is round(complete * 100 / total). For example, 3 of 8 gives 37.5, shown
        // as 38%. At 100 the progress part is dropped. With no transactions the division gives
        // NaN, which Math.round turns into 0, so an empty session reads 0%.
        if ((percentComplete = (int)Math.round(statistics.getCompleteCount() * 100.0 / statistics.getTotalCount())) < 100) {
            super.setTitleFromName(name + " (" + statistics.getInvalidCount() + " 个无效, " + percentComplete + "% 个完成)");
        }
        else {
            super.setTitleFromName(name + " (" + statistics.getInvalidCount() + " 无效)");
        }
    }

    @Override
    protected boolean showPopup(final ModelNode[] nodes, final NavigatorContext<ModelNode> navigatorContext, final MouseEvent mouseEvent) {
        // A single validator transaction gets its own menu. Any other single node, and any
        // multiple selection, gets the multi-node menu. Every case reports the event as handled.
        if (nodes.length == 1) {
            final ModelNode modelNode;
            if ((modelNode = nodes[0]) instanceof ValidatorTransaction) {
                (new ValidatorTransactionPopupMenu((ValidatorTransaction)modelNode, navigatorContext)).show(mouseEvent);
                return true;
            }
            new ValidatorMultipleNodePopupMenu(nodes, navigatorContext).show(mouseEvent);
        }
        else {
            new ValidatorMultipleNodePopupMenu(nodes, navigatorContext).show(mouseEvent);
        }
        return true;
    }

    @Override
    protected void switchSelectionActions() {
        super.switchSelectionActions();
        // Only the active frame rebinds the shared actions. Compose, new compose, validate and
        // publish always get a null delegate here. Repeat goes to repeat-and-validate only while
        // something is selected.
        if (super.actionSwitchboard.isActiveFrame(this)) {
            final NamedAction repeatAction = super.actionSwitchboard.getAction("repeatTransactionAction");
            final NamedAction composeAction = super.actionSwitchboard.getAction("compose");
            final NamedAction composeNewAction = super.actionSwitchboard.getAction("composeNew");
            final NamedAction validateAction = super.actionSwitchboard.getAction("validateTransactionAction");
            final NamedAction publishAction = super.actionSwitchboard.getAction("publishTransactionAction");
            if (this.activeNavigator().getSelection() != null) {
                repeatAction.setDelegate(this.repeatAndValidateTransactionAction);
                composeAction.setDelegate(null);
                composeNewAction.setDelegate(null);
                validateAction.setDelegate(null);
                publishAction.setDelegate(null);
            }
            else {
                repeatAction.setDelegate(null);
                composeAction.setDelegate(null);
                composeNewAction.setDelegate(null);
                validateAction.setDelegate(null);
                publishAction.setDelegate(null);
            }
        }
    }

    /**
     * Repeat & validate: sends the selected entries' requests again through the proxy and validates
     * the new responses in a new validation session.
     */
    private static final class RepeatAndValidateAction extends AbstractAction {
        private final ValidatorSessionFrame frame;

        RepeatAndValidateAction(ValidatorSessionFrame frame, String name) {
            super(name);
            this.frame = frame;
        }

        /**
         * Runs on the event thread and builds the source list before the worker starts. Only
         * validator transactions are kept, and each contributes the transaction returned by
         * getSource.
         */
        public void actionPerformed(ActionEvent e) {
            ModelNode[] selected = frame.activeNavigator().getSelection();
            if (selected == null) {
                return;
            }
            List<ModelNode> sources = new ArrayList<>();
            for (Transaction t : new NodeCollector().collect(selected)) {
                if (t instanceof ValidatorTransaction) {
                    sources.add(((ValidatorTransaction) t).getSource());
                }
            }
            // engine.run() executes on this worker, keeping the event thread free while requests
            // are sent. Every transaction collected from the resulting session is then wrapped,
            // added to the new session and queued for validation.
            Thread thread = new Thread(() -> {
                Session repeated = new Session();
                RepeatEngine engine = new RepeatEngine(sources.toArray(new ModelNode[0]));
                engine.setSession(repeated);
                engine.run();
                ValidatorSession session = new ValidatorSession();
                List<ValidatorTransaction> pending = new ArrayList<>();
                for (Transaction t : new NodeCollector().collect(new ModelNode[]{repeated})) {
                    ValidatorTransaction v = new ValidatorTransaction(t);
                    session.addTransaction(v);
                    pending.add(v);
                }
                // Creating the frame and starting validation touch Swing, so they are posted to
                // the event thread after the repeat has finished.
                SwingUtilities.invokeLater(() -> {
                    ValidatorSessionFrame validation = new ValidatorSessionFrame(session);
                    CharlesFrame.getInstance().addFrame(validation);
                    ValidationDialog.validate(pending, validation);
                });
            }, "重复并验证");
            // As a daemon, this thread does not keep the JVM alive if the application exits during
            // a repeat.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
