package com.xk72.charles.gui.transaction.viewers;

/**
 * A viewer that reads how to show a body from a "view as" setting or a viewer mapping.
 */
public interface ConfigurableTransactionViewer {
    /**
     * Gives the viewer the settings to decode with, such as the protobuf message type.
     */
    void setViewerContentTypeConfig(TransactionViewerContentTypeManager$ViewerContentTypeConfig config);
}
