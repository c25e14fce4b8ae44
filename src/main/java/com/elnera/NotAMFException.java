package com.elnera;

/**
 * 数据不是完整的AMF消息(版本或计数无效)。
 */
public class NotAMFException extends AMFException {

    /**
     * Only passes the message on; a catch of AMFException also catches this.
     */
    public NotAMFException(String message) {
        super(message);
    }
}
