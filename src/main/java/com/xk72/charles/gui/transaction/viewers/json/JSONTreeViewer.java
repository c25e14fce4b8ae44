package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JSONUtils;

import java.awt.event.MouseListener;

import org.json.JSONException;

/**
 * A JSON body as a tree of its objects, arrays and values.
 */
public class JSONTreeViewer extends AbstractTransactionViewer {
    protected JTreeTable treeTable;
    private MouseListener mouseListener;

    @Override
    public String getTitle() {
        return "JSON";
    }

    @Override
    public int getPosition() {
        return 11;
    }

    @Override
    public int getSearchPriority() {
        return 60;
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.JSON;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        return JSONTextViewer.isJson(transaction, type) && hasBody(transaction, type);
    }

    /** The tree of a JSON text. */
    public static JSONValueNode parse(String text) throws JSONException {
        // The "JSON" root wraps the parsed value; the tree hides it, so the top-level value is the
        // first visible row.
        return new JSONValueNode("JSON", JSONUtils.parse(text));
    }

    /**
     * Subclasses can supply their own model here.
     */
    protected JSONTreeTableModel createModel(JSONValueNode root) {
        return new JSONTreeTableModel(root);
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        String text = getBodyText(transaction, type);
        if (text == null) {
            return null;
        }
        JSONValueNode root;
        try {
            root = parse(text);
        } catch (JSONException e) {
            return createErrorPanel("无效的 JSON: " + e.getMessage());
        }
        treeTable = new JTreeTable(createModel(root));
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.addMouseListener(new TableMouseListener(1, 0));
        // The table is made anew for each transaction, so the stored listener is added again each
        // time. Only the last listener given is kept.
        if (mouseListener != null) {
            treeTable.addMouseListener(mouseListener);
        }
        configureTable(treeTable);
        TreePathUtils.expand(treeTable.getTree(), true, 3);
        return new ViewerPanel(treeTable);
    }

    @Override
    public void addViewerMouseListener(MouseListener listener) {
        mouseListener = listener;
    }

    @Override
    public void reset() {
        // The next createViewerComponent makes a new table.
        treeTable = null;
    }
}
