package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

/**
 * Base of every viewer and editor. The body helpers read the decoded body of the side chosen by
 * {@code type}; editors override {@link #commitChanges} and write with {@link #setBody}.
 */
public abstract class AbstractTransactionViewer implements TransactionViewer {

    @Override
    public int getPosition() {
        // JSON viewers override this with 11 and XML viewers with 12.
        return 10;
    }

    @Override
    public int getSearchPriority() {
        // The tree viewers for JSON and XML override this with 60.
        return 50;
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public Integer getHitOffset(ModelNodeHit hit) {
        return null;
    }

    @Override
    public void selectHit(ModelNodeHit hit) {
    }

    @Override
    public void addViewerMouseListener(MouseListener listener) {
    }

    /** Editors answer true for a side they can change. */
    public boolean isEditable(Transaction transaction, int type) {
        return false;
    }

    @Override
    public boolean commitChanges(boolean force) {
        // Nothing to save, so the commit always succeeds.
        return true;
    }

    /** The editor's popup menu on its view; viewers have none. */
    protected JPopupMenu createPopupMenu(Transaction transaction) {
        return null;
    }

    /**
     * An empty body counts as no body, so viewers that test this are not offered for it.
     */
    protected boolean hasBody(Transaction transaction, int type) {
        byte[] body = getBody(transaction, type);
        return body != null && body.length > 0;
    }

    protected byte[] getBody(Transaction transaction, int type) {
        return ViewerUtils.getBody(transaction, type);
    }

    protected InputStream getBodyStream(Transaction transaction, int type) {
        byte[] body = getBody(transaction, type);
        // Gives null for an empty body too. getBodyText gives text for an empty body and null only
        // when the body is absent.
        return body == null || body.length == 0 ? null : new ByteArrayInputStream(body);
    }

    protected String getBodyText(Transaction transaction, int type) {
        byte[] body = getBody(transaction, type);
        // Decoded using the headers of the same side.
        return body == null ? null : HeaderFormatter.decodeBody(ViewerUtils.getHeaders(transaction, type), body);
    }

    protected String getRawContentType(Transaction transaction, int type) {
        return ViewerUtils.getContentTypeHeader(transaction, type);
    }

    /** Stores a new body for the side, as an editor does on save; the body is kept decoded. */
    protected void setBody(Transaction transaction, int type, byte[] body) {
        // The body and its decoded flag are written together on the side chosen by type.
        if (ViewerUtils.isRequest(type)) {
            transaction.setRequestBody(body);
            transaction.setRequestBodyDecoded(true);
        } else {
            transaction.setResponseBody(body);
            transaction.setResponseBodyDecoded(true);
        }
    }

    protected void setBodyText(Transaction transaction, int type, String text) {
        // Encodes with the charset named in the side's Content-Type, the same header read when
        // decoding.
        setBody(transaction, type, HeaderFormatter.format(HeaderFormatter.getCharset(getRawContentType(transaction, type)), text));
    }

    protected void configureTable(JTable table) {
        TableUtils.applyOptions(table, EnumSet.of(TableUtils.TableOptions.CustomFont));
        UIUtils.applyStyle(table);
        table.setShowVerticalLines(false);
    }

    protected ViewerPanel createErrorPanel(String message) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(6, 6, 6, 6));
        panel.add(FormUtils.createLabel(message, 400), BorderLayout.NORTH);
        return new ViewerPanel(panel);
    }

    protected ViewerPanel createErrorPanel(Transaction transaction, int type, Throwable e) {
        // The text names the request or response side, followed by the exception's toString.
        return createErrorPanel("无法显示" + (ViewerUtils.isRequest(type) ? "请求" : "响应") + ": " + e);
    }
}
