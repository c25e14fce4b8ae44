package com.xk72.protobuf;

/**
 * Keeps the requested type name apart from the message text, so callers can show it.
 */
public class NoSuchMessageTypeException extends Exception {

    private final String messageType;

    public NoSuchMessageTypeException(String messageType) {
        super("找不到消息类型: " + messageType);
        this.messageType = messageType;
    }

    public String getMessageType() {
        return messageType;
    }
}
