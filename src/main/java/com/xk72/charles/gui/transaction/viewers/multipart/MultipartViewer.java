package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.multipart.MultipartParser;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.io.InputStream;

/**
 * A multipart body as a table of its parts.
 */
public class MultipartViewer extends AbstractTransactionViewer {
    protected JTreeTable treeTable;

    @Override
    public String getTitle() {
        return "多部分";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.MULTIPART;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        String mime = ViewerUtils.getContentType(transaction, type);
        // Needs a multipart type and a body. The type comes lower case, so the prefix check covers
        // any case sent.
        return mime != null && mime.startsWith("multipart/") && hasBody(transaction, type);
    }

    /** The parts of the body of a side. */
    public static MultipartParser parse(InputStream body, String contentType) throws IOException {
        return new MultipartParser(body, contentType);
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        InputStream body = getBodyStream(transaction, type);
        if (body == null) {
            return null;
        }
        MultipartTreeTableModel model;
        try {
            // The full header is passed, since the boundary parameter that splits the parts is
            // dropped by getContentType.
            model = new MultipartTreeTableModel(parse(body, getRawContentType(transaction, type)));
        } catch (IOException e) {
            // A body that cannot be parsed shows an error panel instead of no viewer.
            return createErrorPanel("无法解码多部分正文: " + e.getMessage());
        }
        treeTable = new JTreeTable(model);
        // The root is the parser, not a part, so only the parts show as rows.
        treeTable.getTree().setRootVisible(false);
        // Expand handles are shown only when some part has parts of its own, so a flat body looks
        // like a plain table.
        treeTable.getTree().setShowsRootHandles(model.hasNestedParts());
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.addMouseListener(new TableMouseListener(1, 0));
        configureTable(treeTable);
        // The table header is passed as the column header, so install puts it above the rows.
        return new ViewerPanel(treeTable, null, treeTable.getTableHeader());
    }

    @Override
    public void reset() {
        treeTable = null;
    }
}
