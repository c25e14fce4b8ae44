package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

/**
 * Whether a response body is binary content shown by a viewer of its own (an image), so it is
 * copied as data rather than as text.
 */
public final class ResponseViewerChecker {
    private ResponseViewerChecker() {
    }

    /**
     * Answers false when the content type or the decoded response body is missing; both must be
     * present.
     */
    public static boolean isViewable(Transaction transaction) {
        String mime = ViewerUtils.getContentType(transaction, 2);
        return mime != null && mime.startsWith("image/") && transaction.getDecodedResponseBody() != null;
    }
}
