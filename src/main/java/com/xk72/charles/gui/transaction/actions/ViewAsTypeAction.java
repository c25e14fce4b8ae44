/*
 * Menu action that sets how a transaction's request or response body is viewed. Bit 1 of the mode
 * selects the request property; otherwise the response property is used. Choosing a type other
 * than the stored one opens a Details dialog of protobuf options. ViewerDetailsCallback receives
 * this action, a draft config, the panel and the transaction. Choosing the type already stored
 * clears the setting.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.viewers.ProtobufViewerOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class ViewAsTypeAction extends AbstractAction {

    private final TransactionSource source;
    /**
     * Bit flags: any value with bit 1 set means request, and a value without it, such as 2, means
     * response.
     */
    private final int mode;
    private final TransactionViewer$ViewerContentType contentType;

    public ViewAsTypeAction(TransactionSource source, int mode, TransactionViewer$ViewerContentType contentType) {
        super(contentType.getDisplayName() + "\u2026");
        this.source = source;
        this.mode = mode;
        this.contentType = contentType;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Transaction transaction = source.getTransaction();
        if (transaction != null) {
            TransactionViewerContentTypeManager$ViewerContentTypeConfig config;
            if ((mode & 1) != 0) {
                config = (TransactionViewerContentTypeManager$ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
            } else {
                config = (TransactionViewerContentTypeManager$ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
            }
            // Builds a new draft when no config is stored or a different type is stored. An
            // existing config is copied field by field rather than edited, so the stored property
            // stays unchanged while the dialog is open.
            if (config == null || config.getType() != contentType) {
                config = config == null ? new TransactionViewerContentTypeManager$ViewerContentTypeConfig() : new TransactionViewerContentTypeManager$ViewerContentTypeConfig(config.getType(), config.getProtobufMessageType(), config.isJson(), config.isProtobufDelimited());
            config.setType(contentType);
                // Prefills the panel with the draft's message type, delimited flag and JSON flag,
                // so earlier protobuf settings are kept.
                ProtobufViewerOptionsPanel protobufViewerOptionsPanel = new ProtobufViewerOptionsPanel();
                protobufViewerOptionsPanel.setDescriptorName(config.getProtobufMessageType());
                protobufViewerOptionsPanel.setMessageKind(config.isProtobufDelimited());
                protobufViewerOptionsPanel.setJsonSelected(config.isJson());
                JPanel jPanel = new JPanel(FormUtils.createLayout("hidemode 3"));
                protobufViewerOptionsPanel.addToPanel(jPanel);
                DialogPlacer.showDialog("详细", jPanel, new ViewerDetailsCallback(this, config, protobufViewerOptionsPanel, transaction), CharlesFrame.getInstance());
            } else {
                // Picking the type already stored writes null, which removes the override.
                saveConfig(transaction, null);
            }
        }
    }

    /**
     * Stores config, or null, under the request or response key, choosing the key by the same mode
     * bit as actionPerformed.
     */
    final void saveConfig(Transaction transaction, TransactionViewerContentTypeManager$ViewerContentTypeConfig config) {
        if ((mode & 1) != 0) {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        } else {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
    }
}
