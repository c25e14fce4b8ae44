package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;
import java.nio.charset.StandardCharsets;

/**
 * The request or response as it went over the wire: the head, then the body as stored (still
 * encoded when it was sent compressed).
 */
public class RawViewer extends AbstractTransactionViewer {
    /**
     * One text area is reused across transactions, and reset empties it.
     */
    private final BetterTextArea textArea = new BetterTextArea();

    public RawViewer() {
        textArea.setEditable(false);
        UIUtils.setupTextComponent(textArea);
    }

    @Override
    public String getTitle() {
        return "原始";
    }

    @Override
    public int getPosition() {
        return 30;
    }

    @Override
    public int getSearchPriority() {
        return 10;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // This tab is offered whenever the side has headers, whatever its content type.
        return ViewerUtils.getHeaders(transaction, type) != null;
    }

    /** Head and stored body as text. */
    public static String rawText(Transaction transaction, int type) {
        Fields headers = ViewerUtils.getHeaders(transaction, type);
        StringBuilder sb = new StringBuilder();
        if (headers != null) {
            // ISO-8859-1 maps each byte to one char, so the header bytes come through unchanged.
            sb.append(new String(headers.toByteArray(), StandardCharsets.ISO_8859_1));
        }
        // The body is taken from the side that type selects. It is the stored body, not a decoded
        // one.
        byte[] body = ViewerUtils.isRequest(type) ? transaction.getRequestBody() : transaction.getResponseBody();
        if (body != null) {
            sb.append(HeaderFormatter.decodeBody(headers, body));
        }
        return sb.toString();
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        textArea.setText(rawText(transaction, type));
        // The caret goes to the start so the view opens at the top and not at the end of the new
        // text.
        textArea.setCaretPosition(0);
        return new ViewerPanel(textArea);
    }

    @Override
    public void reset() {
        textArea.setText("");
    }

    @Override
    public Integer getHitOffset(ModelNodeHit hit) {
        // Hits whose getWhere() is 16 are not shown here, and every other hit maps to offset 0.
        return hit.getWhere() != 16 ? 0 : null;
    }

    @Override
    public void addViewerMouseListener(MouseListener listener) {
        textArea.addMouseListener(listener);
    }
}
