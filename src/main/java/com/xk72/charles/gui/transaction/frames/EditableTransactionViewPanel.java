package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.TransactionManager;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.RequestEditorPanel;
import com.xk72.charles.gui.transaction.ResponseEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.model.EditableTransaction;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A transaction being composed: the request is edited with the editors, the response viewed, and
 * 执行 sends the request as edited.
 */
public class EditableTransactionViewPanel extends TransactionViewPanel {
    private final JPanel component = new JPanel(new BorderLayout());

    public EditableTransactionViewPanel(SelectionListener selectionListener) {
        super(selectionListener, new RequestEditorPanel(TransactionViewerFactory.createRequestEditors(true), TransactionViewerFactory.createRequestBodyEditors(), true),
                new ResponseEditorPanel(TransactionViewerFactory.createResponseViewers(), TransactionViewerFactory.createResponseBodyViewers(), false));
        JButton executeButton = new JButton("执行");
        executeButton.addActionListener(e -> TransactionManager.getInstance().repeat(getTransaction()));
        JPanel buttonPanel = new JPanel(new MigLayout("ins r, right"));
        buttonPanel.add(executeButton, "wmin button");
        component.add(tabbedPane, BorderLayout.CENTER);
        component.add(buttonPanel, BorderLayout.SOUTH);
    }

    public void show(EditableTransaction transaction) {
        super.show(transaction);
    }

    @Override
    public Component getComponent() {
        return component;
    }

    /** Writes the edits back into the transaction; false while an edit is not valid. */
    @Override
    public boolean canClose() {
        return ((RequestEditorPanel) requestPanel).isInputValid();
    }
}
