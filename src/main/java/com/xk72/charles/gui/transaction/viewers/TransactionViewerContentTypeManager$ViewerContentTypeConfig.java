package com.xk72.charles.gui.transaction.viewers;

/**
 * How to view a body regardless of its Content-Type: the viewer content type and, for protobuf,
 * the message type, JSON encoding and delimited flag (null: unknown, try both).
 */
public class TransactionViewerContentTypeManager$ViewerContentTypeConfig {
    /**
     * Null means no view-as type, and toString then gives an empty string.
     */
    private TransactionViewer$ViewerContentType type;
    private String protobufMessageType;
    private boolean json;
    /**
     * This is a Boolean rather than a boolean so that null can mean it is unknown whether messages
     * are delimited.
     */
    private Boolean protobufDelimited;

    /**
     * This leaves type, message type and delimited null, and json false.
     */
    public TransactionViewerContentTypeManager$ViewerContentTypeConfig() {
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig(TransactionViewer$ViewerContentType type, String protobufMessageType, boolean json, Boolean protobufDelimited) {
        this.type = type;
        this.protobufMessageType = protobufMessageType;
        this.json = json;
        this.protobufDelimited = protobufDelimited;
    }

    public TransactionViewer$ViewerContentType getType() {
        return type;
    }

    public void setType(TransactionViewer$ViewerContentType type) {
        this.type = type;
    }

    public String getProtobufMessageType() {
        return protobufMessageType;
    }

    public void setProtobufMessageType(String protobufMessageType) {
        this.protobufMessageType = protobufMessageType;
    }

    public boolean isJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }

    public Boolean isProtobufDelimited() {
        return protobufDelimited;
    }

    public void setProtobufDelimited(Boolean protobufDelimited) {
        this.protobufDelimited = protobufDelimited;
    }

    @Override
    public String toString() {
        // Uses the type's display name, or an empty string for no type.
        return type == null ? "" : type.getDisplayName();
    }
}
