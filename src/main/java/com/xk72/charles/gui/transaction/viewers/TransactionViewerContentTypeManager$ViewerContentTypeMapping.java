package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.lib.DefaultLocationMatch;

/**
 * A location and the types to view its requests and responses as; either type may be null.
 */
public class TransactionViewerContentTypeManager$ViewerContentTypeMapping extends DefaultLocationMatch {
    /**
     * Either config may be null, which is what the selector returns for none.
     */
    private TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType;
    /**
     * This holds the same kind of config as the request side and may be null on its own.
     */
    private TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType;

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig getRequestType() {
        return requestType;
    }

    public void setRequestType(TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType) {
        this.requestType = requestType;
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig getResponseType() {
        return responseType;
    }

    public void setResponseType(TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType) {
        this.responseType = responseType;
    }
}
