package com.xk72.charles.gui.transaction.popups;

import com.xk72.charles.gui.session.TransactionManager;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.Base64DecodeAction;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$CurlCommand;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Request;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Response;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$TextComponent;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.PublishGistAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.TransactionSource;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The popup on a transaction's viewers. Editors add their own items in {@link #prepare} before
 * calling it here for the common ones: copy, Base64 decode of the selection, copy and save the
 * exchange, view as, compose, repeat, validate and publish.
 */
public class TransactionViewerPopupMenu extends JPopupMenu implements TransactionSource {
    private final Transaction transaction;

    public TransactionViewerPopupMenu(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /** Builds the items for the place clicked and shows the menu there. */
    public void show(MouseEvent e) {
        // Items are rebuilt on every show, for the component clicked. Without removeAll they would
        // pile up.
        removeAll();
        prepare(e);
        show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Subclasses add their own items first, then call this for the common ones.
     */
    protected void prepare(MouseEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) e.getSource();
            add(new CopyToClipboardAction$TextComponent(text));
            // Offered only when text is selected. The selection is read again when the action
            // runs, with whitespace stripped so Base64 wrapped over lines decodes as one string.
            if (text.getSelectedText() != null) {
                add(new Base64DecodeAction(text) {
                    protected String getBody() {
                        return text.getSelectedText().replaceAll("\\s", "");
                    }
                });
            }
            addSeparator();
        }
        // Without a transaction, only the text items above are shown.
        if (transaction == null) {
            return;
        }
        add(new CopyURLAction(transaction));
        add(new CopyToClipboardAction$CurlCommand(transaction));
        add(new CopyToClipboardAction$Request(transaction));
        add(new CopyToClipboardAction$Response(transaction));
        add(new SaveTransactionsAction(transaction));
        addSeparator();
        // This menu is passed as the TransactionSource for both view-as menus.
        add(ViewAsTypeMenu.requestMenu(this));
        add(ViewAsTypeMenu.responseMenu(this));
        addSeparator();
        add(new TransactionComposeAction(transaction));
        // a composed request is sent as edited
        add(new AbstractAction(transaction instanceof EditableTransaction ? "执行" : "重复") {
            // Both labels run the same repeat call; only the label differs.
            public void actionPerformed(ActionEvent ev) {
                TransactionManager.getInstance().repeat(transaction);
            }
        });
        add(new AdvancedRepeatAction(transaction));
        add(new ValidateAction(transaction));
        add(new PublishGistAction(transaction));
    }
}
