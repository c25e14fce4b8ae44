package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.TransactionManager;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$CurlCommand;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Request;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Response;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.InterruptAction;
import com.xk72.charles.gui.transaction.actions.PublishGistAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.TerminateAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

/** The popup on one transaction. */
public class TransactionPopupMenu extends AbstractModelNodePopupMenu {
    private final Transaction transaction;

    public TransactionPopupMenu(Transaction transaction, NavigatorContext<?> navigator, FocusManager focusManager, AdvancedFindDialog findDialog) {
        super(transaction, navigator, focusManager, findDialog);
        this.transaction = transaction;
    }

    /**
     * Entries appear in the order added; separators split the groups.
     */
    protected void prepare(MouseEvent event) {
        add(new CopyURLAction(transaction));
        add(new CopyToClipboardAction$CurlCommand(transaction));
        add(new CopyToClipboardAction$Request(transaction));
        add(new CopyToClipboardAction$Response(transaction));
        add(new SaveTransactionsAction(transaction));
        add(new ExportAction(transaction));
        addSeparator();
        // The switch entry is only offered while the navigator's model is not a
        // StructureTreeModel.
        if (!(navigator.getModel() instanceof com.xk72.charles.gui.session.trees.StructureTreeModel)) {
            add(new SwitchStructureNavigatorAction(transaction, navigator));
        }
        add(new FindInNodesAction(findDialog, transaction));
        addSeparator();
        addFocus();
        addSSLProxyingSelector();
        addSeparator();
        add(new TransactionComposeAction(transaction));
        // The plain repeat calls TransactionManager on the event thread when chosen.
        // AdvancedRepeatAction follows as a separate entry.
        add(new AbstractAction("重复") {
            public void actionPerformed(ActionEvent e) {
                TransactionManager.getInstance().repeat(transaction);
            }
        });
        add(new AdvancedRepeatAction(transaction));
        add(new ValidateAction(transaction));
        add(new PublishGistAction(transaction));
        // Interrupt and terminate are only offered while the status is neither COMPLETE nor
        // EXCEPTION.
        if (transaction.getStatus() != ProxyEventStatus.COMPLETE && transaction.getStatus() != ProxyEventStatus.EXCEPTION) {
            addSeparator();
            add(new InterruptAction(transaction));
            add(new TerminateAction(transaction));
        }
        addSeparator();
        addSelectingTools();
        addUsingTools();
        // Ends with the same ignore and clear entries as the path menu. That method adds its own
        // leading separator.
        PathPopupMenu.addIgnoreAndClear(this);
    }

    protected Location toLocation() {
        return transaction.toLocation();
    }
}
