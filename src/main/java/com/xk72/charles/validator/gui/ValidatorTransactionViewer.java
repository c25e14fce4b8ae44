/*
 * Frame that views one validator transaction across tabs. The first is a message tab that combines
 * ValidatorMessageViewer with ValidatorTransactionDetails; ValidatorTransactionTabs is then given
 * the same tabbed pane. showHit opens the hit's node, picks the request or response panel from the
 * hit's location code and passes the hit on. View-menu shortcuts, closing and refreshing also
 * involve the message view.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.TransactionPanel;
import com.xk72.charles.gui.transaction.TransactionTabs;
import com.xk72.charles.gui.transaction.frames.AbstractTransactionViewFrame;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.Toolkit;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public final class ValidatorTransactionViewer extends AbstractTransactionViewFrame {

    final ValidatorMessageViewer messageView;
    final TransactionTabs detailsPanel;

    private AbstractAction validatorAction = new SelectValidatorTabAction(this, "验证器");
    private final AbstractAction requestAction = new SelectRequestTabAction(this, "请求");
    private final AbstractAction responseAction = new SelectResponseTabAction(this, "响应");

    public ValidatorTransactionViewer(final SelectionListener selectionListener) {
        super(selectionListener);
        messageView = new ValidatorMessageViewer(new ValidatorTransactionDetails(), selectionListener);
        // The message tab is added to tabbedPane before ValidatorTransactionTabs receives the
        // pane, so it comes first.
        tabbedPane.add(messageView.getTitle(), messageView.getComponent());
        detailsPanel = new ValidatorTransactionTabs(this, tabbedPane);
    }

    @Override
    public final boolean accepts(final Object object) {
        return object instanceof ValidatorTransaction;
    }

    public final void showHit(final ModelNodeHit hit) {
        // The node is set before a tab is chosen, so the panels show this transaction when the hit
        // is applied.
        setModelNode(hit.getNode());
        final int where = hit.getWhere();
        // 1, 2 and 16 are hits in the request, 4 and 8 in the response
        switch (where) {
            case 1:
            case 2:
            case 16: {
                final TransactionPanel panel = detailsPanel.getRequestPanel();
                tabbedPane.setSelectedComponent(panel.getComponent());
                panel.showHit(hit);
                break;
            }
            case 4:
            case 8: {
                final TransactionPanel panel = detailsPanel.getResponsePanel();
                tabbedPane.setSelectedComponent(panel.getComponent());
                panel.showHit(hit);
            }
        }
    }

    @Override
    protected final void addMenuItems(final ViewMenu viewMenu) {
        // getMenuShortcutKeyMaskEx gives Ctrl on Windows and Linux and Command on macOS, so that
        // key plus 1, 2 or 3 fires the three actions.
        viewMenu.add(this.validatorAction).setAccelerator(KeyStroke.getKeyStroke('1', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(this.requestAction).setAccelerator(KeyStroke.getKeyStroke('2', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(this.responseAction).setAccelerator(KeyStroke.getKeyStroke('3', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    }

    @Override
    protected final void showNode(final Object node) {
        // The cast assumes only ModelNode objects reach here. The single node is wrapped into the
        // array viewNodes expects.
        this.viewNodes(new ModelNode[]{(ModelNode)node});
    }

    @Override
    public final boolean canClose() {
        // The frame closes only if both the superclass and the message view allow it.
        return super.canClose() && this.messageView.canClose();
    }

    @Override
    public final void modelDescendantChanged(final ModelEvent modelEvent) {
    }

    @Override
    public final void refresh() {
        super.refresh();
        // The message view is refreshed after the frame's own refresh, so both reflect the current
        // transaction.
        this.messageView.refresh();
    }
}
