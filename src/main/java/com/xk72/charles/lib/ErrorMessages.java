package com.xk72.charles.lib;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** A short text for the user about an exception; null gives null. */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String describe(Throwable t) {
        if (t == null) {
            return null;
        }
        String message = t.getMessage();
        // Common network and file exceptions get a fixed text; their message is added only where
        // it is present.
        if (t instanceof UnknownHostException) {
            return "未知主机: " + message;
        }
        if (t instanceof ConnectException) {
            return "连接被拒绝" + (message != null ? " (" + message + ")" : "");
        }
        if (t instanceof NoRouteToHostException) {
            return "无法到达主机" + (message != null ? " (" + message + ")" : "");
        }
        if (t instanceof SocketTimeoutException) {
            return "超时" + (message != null ? " (" + message + ")" : "");
        }
        if (t instanceof FileNotFoundException) {
            return "找不到文件: " + message;
        }
        // An empty message falls back to the cause, stopping at a self-cause. Otherwise the class
        // name is used, e.g. "NullPointerException".
        if (message == null || message.isEmpty()) {
            return t.getCause() != null && t.getCause() != t ? describe(t.getCause()) : t.getClass().getSimpleName();
        }
        return message;
    }
}
