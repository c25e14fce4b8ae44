package com.xk72.proxy;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a short HTML error response, closing the connection, to a client the proxy cannot serve.
 */
public final class ErrorResponse {
    private ErrorResponse() {
    }

    public static void write(int status, String message, Throwable cause, OutputStream out) throws IOException {
        String reason = reason(status);
        StringBuilder html = new StringBuilder("<html><head><title>").append(status).append(' ').append(reason)
                .append("</title></head><body><h1>").append(status).append(' ').append(reason).append("</h1>");
        if (message != null) {
            html.append("<p>").append(escape(message)).append("</p>");
        }
        if (cause != null) {
            // Falls back to toString when the cause has no message, so the page never shows
            // "null".
            html.append("<p>").append(escape(cause.getMessage() != null ? cause.getMessage() : cause.toString())).append("</p>");
        }
        html.append("</body></html>\r\n");
        // Content-Length counts encoded bytes, not chars. For example, "é" is one char but two
        // UTF-8 bytes.
        byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        // The head holds only the status, reason phrase and fixed text, all ASCII.
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            // Codes not listed get a generic phrase: "OK" below 400, "Error" from 400 up.
            default: return status < 400 ? "OK" : "Error";
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first. Otherwise the "&" of "&lt;" and "&gt;" would be escaped
        // a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
