package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http2.Http2Fields;

import java.util.ArrayList;
import java.util.List;

/** Edits the header fields of the request or response; the first line stays as it is. */
public final class HeadersEditor extends AbstractTableEditor {
    @Override
    public String getTitle() {
        return "头";
    }

    @Override
    public int getPosition() {
        return 1;
    }

    @Override
    protected boolean accepts(Transaction transaction, int type) {
        return true;
    }

    @Override
    protected List<String[]> read(Transaction transaction, int type) {
        // A head is there because isViewable requires one for this side.
        Fields head = ViewerUtils.getHeaders(transaction, type);
        List<String[]> pairs = new ArrayList<>();
        for (int i = 0; i < head.getFieldCount(); i++) {
            pairs.add(new String[]{head.getFieldName(i), head.getFieldValue(i)});
        }
        return pairs;
    }

    @Override
    protected void write(Transaction transaction, int type, List<String[]> pairs) {
        // Works on a clone whose fields are all removed, so the first line and the kind of fields
        // are kept and every field comes from the table. The transaction gets the new head only at
        // the end.
        Fields head = ViewerUtils.getHeaders(transaction, type).clone();
        while (head.getFieldCount() > 0) {
            head.removeField(0);
        }
        for (String[] pair : pairs) {
            head.addField(pair[0], pair[1]);
        }
        if (ViewerUtils.isRequest(type)) {
            // HTTP/2 carries the request line in its pseudo-headers
            if (head instanceof Http2Fields) {
                // May throw IllegalArgumentException on a bad absolute URL before anything is set.
                RawEditor.applyRequestLine(transaction, (Http2Fields) head);
            }
            transaction.setRequestHeader(head);
        } else {
            transaction.setResponseHeader(head);
        }
    }
}
