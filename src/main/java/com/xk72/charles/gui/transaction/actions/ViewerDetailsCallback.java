package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.ProtobufViewerOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** OK in the view-as options dialog: stores the type with the protobuf options chosen. */
final class ViewerDetailsCallback implements ActionListener {
    private final ViewAsTypeAction action;
    private final TransactionViewerContentTypeManager$ViewerContentTypeConfig config;
    private final ProtobufViewerOptionsPanel options;
    private final Transaction transaction;

    /**
     * `config` is filled in place from the panel, then saved for `transaction`.
     */
    ViewerDetailsCallback(ViewAsTypeAction action, TransactionViewerContentTypeManager$ViewerContentTypeConfig config,
                          ProtobufViewerOptionsPanel options, Transaction transaction) {
        this.action = action;
        this.config = config;
        this.options = options;
        this.transaction = transaction;
    }

    /**
     * The panel is read only when OK is pressed, so the last choices made in the dialog are what
     * gets stored.
     */
    public void actionPerformed(ActionEvent e) {
        config.setProtobufMessageType(options.getDescriptorName());
        config.setJson(options.isJsonSelected());
        config.setProtobufDelimited(options.getMessageKind());
        // The save happens after all three fields are set, so the stored config is complete.
        action.saveConfig(transaction, config);
    }
}
