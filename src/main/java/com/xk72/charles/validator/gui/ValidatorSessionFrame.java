package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.NamedAction;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.popups.ValidatorMultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.ValidatorTransactionPopupMenu;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Action;

public class ValidatorSessionFrame extends AbstractSessionFrame {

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
        this.transactionViewer.showHit(selection);
    }

    @Override
    protected void init() {
        this.transactionViewer = new ValidatorTransactionViewer(this);
        this.pathViewer = new RuleMatch(this);
        this.summaryViewer = new ValidatorSummaryViewer(this);
        super.init();
    }

    private final Action repeatAndValidateTransactionAction = new ValidatorSessionFrame$1(this, "重复&验证");

    @Override
    protected void viewModelNode(ModelNode node) {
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
        if ((percentComplete = (int)Math.round(statistics.getCompleteCount() * 100.0 / statistics.getTotalCount())) < 100) {
            super.setTitleFromName(name + " (" + statistics.getInvalidCount() + " 个无效, " + percentComplete + "% 个完成)");
        }
        else {
            super.setTitleFromName(name + " (" + statistics.getInvalidCount() + " 无效)");
        }
    }

    @Override
    protected boolean showPopup(final ModelNode[] nodes, final NavigatorContext<ModelNode> navigatorContext, final MouseEvent mouseEvent) {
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
}
