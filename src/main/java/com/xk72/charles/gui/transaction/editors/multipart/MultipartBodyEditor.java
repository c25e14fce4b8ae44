/*
 * Multipart body editor. It parses the transaction's multipart body into a MultipartBodyModel
 * shown in a JTreeTable, where cells are edited with a double click and parts are changed through
 * a popup menu. On commit it rebuilds the body and its Content-Type header from the same parser.
 * The parser is shared state: the model changes its parts in place and commitChanges serializes
 * it, so createViewerComponent must run first. After reset clears the transaction and parser,
 * commitChanges writes nothing.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.gui.transaction.viewers.protobuf.PopupMenuMouseListener;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.lib.multipart.MultipartFormBodyBuilder;
import com.xk72.charles.lib.multipart.MultipartParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public final class MultipartBodyEditor extends com.xk72.charles.gui.transaction.viewers.multipart.MultipartViewer {
    /**
     * These hold the transaction and the protocol index captured when the component is built.
     * commitChanges writes the rebuilt body and header back to them.
     */
    private Transaction txn;
    private int index;
    private MultipartParser parser;

    @Override
    public final boolean isEditable(Transaction transaction, int protocol) {
        return true;
    }

    @Override
    public final ViewerPanel createViewerComponent(Transaction transaction, int protocol) {
        Fields fld = ViewerUtils.getHeaders(transaction, protocol);
        InputStream is = getBodyStream(transaction, protocol);
        String boundaryString = HeaderFormatter.getContentType(fld);
        com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeTableModel model = null;
        try {
            // The Content-Type header value is given to the parser to find the boundary. A parse
            // failure returns an error panel before txn and index are set.
            this.parser = new MultipartParser(is, boundaryString);
            model = new MultipartBodyModel(this.parser);
        } catch (IOException e) {
            return createErrorPanel("无法解码多部分正文: " + e.getMessage());
        }
        txn = transaction;
        index = protocol;
        treeTable = new JTreeTable(model) {
            @Override
            public boolean editCellAt(int row, int column, EventObject event) {
                // Mouse edits start on a double click only
                if (event instanceof MouseEvent && ((MouseEvent) event).getClickCount() < 2) {
                    // A single click is not treated as an edit start, so it only selects rows.
                    return false;
                }
                return super.editCellAt(row, column, event);
            }
        };
        treeTable.getTree().setRootVisible(false);
        // Expand handles on the hidden root's children appear only when model.hasNestedParts() is
        // true.
        treeTable.getTree().setShowsRootHandles(model.hasNestedParts());
        treeTable.addMouseListener(new PopupMenuMouseListener(createPopupMenu(transaction)));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());

        UIDefaults uiDefaults = UIManager.getDefaults();
        Integer leftI = (Integer)uiDefaults.get("Tree.leftChildIndent");
        Integer rightI = (Integer)uiDefaults.get("Tree.rightChildIndent");
        // The look-and-feel tree indents are read so the editor's text is inset by their sum, and
        // a missing key counts as 0. For example, a left indent of 7 and a right indent of 13 give
        // a 20-pixel left inset inside the black line border.
        int depth = leftI == null ? 0 : leftI;
        int offset = rightI == null ? 0 : rightI;

        JTextField tf = new JTextField();
        tf.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black), new EmptyBorder(0,depth+offset,0,0)));
        tf.setHorizontalAlignment(JTextField.LEFT);
        tf.setOpaque(true);
        treeTable.setDefaultEditor(TreeTableCell.class, new DefaultCellEditor(tf));

        TableUtils.configureTable(treeTable);

        return new ViewerPanel(treeTable, null, treeTable.getTableHeader());
    }

    @Override
    public final TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
        return new MultipartBodyEditorPopupMenu(transaction, treeTable);
    }

    @Override
    public final void reset() {
        super.reset();
        txn = null;
        parser = null;
    }

    @Override
    public final boolean commitChanges(boolean checkChanges) {
        if (!super.commitChanges(checkChanges)) return false;
        // Any open cell edit is stopped first so its value reaches the model, and through it the
        // parser, before the body is built.
        TableUtils.stopEditing(treeTable);
        if (txn != null) {
            MultipartFormBodyBuilder builder = new MultipartFormBodyBuilder(parser);
            try {
                byte[] body = builder.buildBody();
                setBody(txn, index, body);
                Fields fields = ViewerUtils.getHeaders(txn, index);
                // The old Content-Type is removed and the builder's value is added, so the header
                // describes the body just written rather than the parsed original.
                fields.removeField("Content-Type");
                fields.addField("Content-Type", builder.getContentType());
            } catch (UnsupportedEncodingException e) {}
            catch (IOException e) {}
        }
        return true;
    }
}
