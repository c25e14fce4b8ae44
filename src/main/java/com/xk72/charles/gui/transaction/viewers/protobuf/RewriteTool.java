package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.viewers.ProtobufViewerOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK of the protobuf view settings dialog: stores the choices as the transaction's "view as" type.
 */
final class RewriteTool implements ActionListener {
    private final Transaction transaction;
    /**
     * Passed through unchanged to select which side's setting is stored.
     */
    private final int direction;
    private final ProtobufViewerOptionsPanel optionsPanel;

    RewriteTool(Transaction transaction, int direction, ProtobufViewerOptionsPanel optionsPanel) {
        this.transaction = transaction;
        this.direction = direction;
        this.optionsPanel = optionsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel's descriptor name, JSON choice and message kind are read at click time, not at
        // construction. Each OK replaces the stored setting with a new PROTOBUF config.
        AbstractProtocolBuffersViewer.setTransactionContentTypeConfig(transaction, direction,
                new TransactionViewerContentTypeManager$ViewerContentTypeConfig(TransactionViewer$ViewerContentType.PROTOBUF,
                        optionsPanel.getDescriptorName(), optionsPanel.isJsonSelected(), optionsPanel.getMessageKind()));
    }
}
