package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.NameValueTableCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * An application/x-www-form-urlencoded body as a table of decoded names and values.
 */
public class UrlEncodedViewer extends AbstractTransactionViewer {
    private final JTable table = new JTable();

    public UrlEncodedViewer() {
        table.setDefaultRenderer(Object.class, new NameValueTableCellRenderer());
        table.addMouseListener(new TableMouseListener(1, 0));
    }

    @Override
    public String getTitle() {
        return "表单";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.URL_ENCODED;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // The content type must match exactly, and the body must be present and non-empty.
        return "application/x-www-form-urlencoded".equals(ViewerUtils.getContentType(transaction, type)) && hasBody(transaction, type);
    }

    /** Name and value pairs of a form body, in order. */
    public static DefaultTableModel parse(String body, Charset charset) {
        // Cells are read-only because the table only shows the body.
        DefaultTableModel model = new DefaultTableModel(new Object[]{"名称", "值"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // The body is trimmed first, so a trailing newline does not end up in the last value.
        // Empty pairs, as in "a=1&&b=2" or a leading "&", are skipped. The split is at the first
        // '=': "a=1&b&c=x=y" gives rows (a, 1), (b, "") and (c, "x=y").
        for (String pair : body.trim().split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            model.addRow(new Object[]{decode(name, charset), decode(value, charset)});
        }
        return model;
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException; the raw
     * text is kept instead. '+' decodes to a space.
     */
    private static String decode(String s, Charset charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        String text = getBodyText(transaction, type);
        // Null means the side has no body, so no panel is made.
        if (text == null) {
            return null;
        }
        // The charset comes from the side's Content-Type. When it is absent, or the name is
        // illegal or unsupported (Charset.forName throws a RuntimeException for both), UTF-8 is
        // used.
        String charsetName = HeaderFormatter.getCharset(getRawContentType(transaction, type));
        Charset charset;
        try {
            charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
        } catch (RuntimeException e) {
            charset = StandardCharsets.UTF_8;
        }
        // The same table is reused for each transaction; setModel replaces the previous rows.
        table.setModel(parse(text, charset));
        configureTable(table);
        return new ViewerPanel(table, null, table.getTableHeader());
    }

    @Override
    public void addViewerMouseListener(MouseListener listener) {
        table.addMouseListener(listener);
    }
}
