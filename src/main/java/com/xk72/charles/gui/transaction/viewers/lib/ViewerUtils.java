package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

/**
 * Picks the request or the response side of a transaction: bit 1 of {@code type} means request.
 */
public final class ViewerUtils {
    private ViewerUtils() {
    }

    public static boolean isRequest(int type) {
        // Any odd type is the request side, e.g. 1 or 3; 0 or 2 is the response.
        return (type & 1) != 0;
    }

    public static Fields getHeaders(Transaction transaction, int type) {
        return isRequest(type) ? transaction.getRequestHeader() : transaction.getResponseHeader();
    }

    /** The MIME type of the side, lower case without parameters; null when there is none. */
    public static String getContentType(Transaction transaction, int type) {
        Fields headers = getHeaders(transaction, type);
        // A side with no headers gives null rather than failing.
        return headers == null ? null : HeaderFormatter.getMimeType(headers);
    }

    /** The Content-Type header as sent; null when absent. */
    public static String getContentTypeHeader(Transaction transaction, int type) {
        Fields headers = getHeaders(transaction, type);
        return headers == null ? null : headers.getField("Content-Type");
    }

    /** The body with any Content-Encoding undone; null when there is no body. */
    public static byte[] getBody(Transaction transaction, int type) {
        return isRequest(type) ? transaction.getDecodedRequestBody() : transaction.getDecodedResponseBody();
    }
}
