package com.xk72.proxy.websocket;

/**
 * Receives the messages a WebSocketMessageParser finds in one direction of a connection.
 */
public interface WebSocketListener {

    /**
     * Content arrives already joined and decoded.
     */
    void onMessage(WebSocketMessage message);

    /** The stream could not be parsed; no more messages follow. */
    void onFailure();
}
