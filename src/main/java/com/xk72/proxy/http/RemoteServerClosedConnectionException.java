package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote server closed the connection without sending a response.
 */
public class RemoteServerClosedConnectionException extends IOException {
    /**
     * Thrown by RequestPorter when the input ends before a response head arrives.
     */
    public RemoteServerClosedConnectionException() {
        super("远程服务器关闭了连接而没有发送响应");
    }
}
