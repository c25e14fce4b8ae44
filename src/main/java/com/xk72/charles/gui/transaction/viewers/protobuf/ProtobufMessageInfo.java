package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * How a body is to be read: where the settings came from, JSON or binary, the descriptor URL, the
 * message type and whether it is a delimited list (null: not known).
 */
final class ProtobufMessageInfo {
    private final AbstractProtocolBuffersViewer.ConfigLocation location;
    private final boolean json;
    private final String descriptorUrl;
    private final String messageType;
    /**
     * Boolean rather than boolean so that null can mean "not known"; callers must check for null
     * before unboxing.
     */
    private final Boolean delimited;

    ProtobufMessageInfo(AbstractProtocolBuffersViewer.ConfigLocation location, boolean json, String descriptorUrl, String messageType, Boolean delimited) {
        this.location = location;
        this.json = json;
        this.descriptorUrl = descriptorUrl;
        this.messageType = messageType;
        this.delimited = delimited;
    }

    AbstractProtocolBuffersViewer.ConfigLocation getLocation() { return location; }
    boolean isJson() { return json; }
    String getDescriptorUrl() { return descriptorUrl; }
    String getMessageType() { return messageType; }
    Boolean isDelimited() { return delimited; }
}
