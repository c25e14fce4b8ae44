package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Edits the head and body together as they go over the wire. For a request the request line also
 * sets the method, URL and protocol version the transaction is sent with.
 */
public final class RawEditor extends TextBodyEditor {
    @Override
    public String getTitle() {
        return "原始";
    }

    @Override
    public int getPosition() {
        return 90;
    }

    @Override
    protected String read(Transaction transaction, int type) {
        Fields head = ViewerUtils.getHeaders(transaction, type);
        // CRLF becomes LF so the head matches the "\n" and "\n\n" splitting in check and write.
        return head.toString().replace("\r\n", "\n") + super.read(transaction, type);
    }

    @Override
    protected String check(String text) {
        // The head ends at the first blank line. Without one, the whole text is head.
        int end = text.indexOf("\n\n");
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\n");
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].indexOf(':', lines[i].startsWith(":") ? 1 : 0) <= 0) {
                return "第 " + (i + 1) + " 行不是头 (名称: 值): " + lines[i];
            }
        }
        return null;
    }

    @Override
    protected void write(Transaction transaction, int type, String text) {
        boolean request = ViewerUtils.isRequest(type);
        Fields old = ViewerUtils.getHeaders(transaction, type);
        int end = text.indexOf("\n\n");
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\n");
        Fields head = old.clone();
        while (head.getFieldCount() > 0) {
            head.removeField(0);
        }
        int first = 0;
        // Only an HTTP/1 head has a first line. For Http2Fields every line, pseudo-headers
        // included, is read as a field.
        if (head instanceof HttpFields && !(head instanceof Http2Fields)) {
            ((HttpFields) head).setFirstLine(lines[0].trim());
            first = 1;
        }
        for (int i = first; i < lines.length; i++) {
            int colon = lines[i].indexOf(':', lines[i].startsWith(":") ? 1 : 0);
            // Lines without a usable colon are skipped. Only a forced commit gets here with such
            // lines.
            if (colon > 0) {
                head.addField(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        if (request) {
            if (head instanceof HttpFields) {
                applyRequestLine(transaction, (HttpFields) head);
            }
            transaction.setRequestHeader(head);
        } else {
            transaction.setResponseHeader(head);
        }
        // The body is everything after the blank line. With no blank line the body becomes empty.
        setBodyText(transaction, type, end < 0 ? "" : text.substring(end + 2));
    }

    /** Sets the transaction's method, URL and version from the head's request line (or pseudo-headers). */
    static void applyRequestLine(Transaction transaction, HttpFields head) {
        // An absolute-form target is parsed before anything is set, so a bad URL throws with the
        // transaction unchanged.
        String target = head.getRequestString();
        URL url = null;
        if (target != null && target.contains("://")) {
            try {
                url = new URL(target);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("无效的URL: " + target);
            }
        }
        if (head.getRequestMethod() != null) {
            transaction.setMethod(head.getRequestMethod());
        }
        if (head.getRequestProtocolVersion() != null) {
            transaction.setProtocolVersion(head.getRequestProtocolVersion());
        }
        if (target == null) {
            return;
        }
        if (url != null) {
            transaction.setURL(url);
            return;
        }
        // An origin-form target, e.g. "/a?b=1", sets only the file. Host and port come from the
        // Host header.
        transaction.setFile(target);
        String host = head.getHost();
        if (host != null && !host.isEmpty()) {
            int colon = host.lastIndexOf(':');
            // A port is split off only when the last colon is followed by digits and no ']' comes
            // after it. So "[::1]" stays whole, while "[::1]:8080" and "host:8080" split off 8080.
            boolean hasPort = colon > 0 && host.indexOf(']', colon) < 0 && host.substring(colon + 1).matches("\\d+");
            transaction.setHost(hasPort ? host.substring(0, colon) : host);
            if (hasPort) {
                transaction.setPort(Integer.parseInt(host.substring(colon + 1)));
            }
        }
    }
}
