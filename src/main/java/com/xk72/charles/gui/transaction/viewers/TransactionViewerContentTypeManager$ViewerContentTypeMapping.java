package com.xk72.charles.gui.transaction.viewers;

import com.xk72.net.Location;
import com.xk72.net.RewriteTool;

/**
 * A location and the types to view its requests and responses as; either type may be null.
 */
public class TransactionViewerContentTypeManager$ViewerContentTypeMapping implements RewriteTool {
    private Location location;
    private boolean enabled = true;
    private TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType;
    private TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType;

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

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
