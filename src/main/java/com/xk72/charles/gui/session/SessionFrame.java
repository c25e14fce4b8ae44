/*
 * A session window that shows the selected model node in one of four view panels: transaction,
 * editable transaction, path, or a summary when several nodes are selected. init builds the panels
 * and wires orientation changes before the superclass initialises. viewModelNode picks a panel by
 * the node's type, shows the node in it and makes it the current view. Clearing and look-and-feel
 * updates are applied to all four panels and then passed to the superclass.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.frames.EditableTransactionViewPanel;
import com.xk72.charles.gui.transaction.frames.PathViewPanel;
import com.xk72.charles.gui.transaction.frames.SummaryViewPanel;
import com.xk72.charles.gui.transaction.frames.TransactionViewPanel;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * 用于浏览会话的框架.
 **********************
 */
public class SessionFrame extends AbstractSessionFrame implements SelectionListener {
    /**
     * Counter shared by every frame built without a file, used for default titles.
     */
    private static int sessionCount = 1;

    TransactionViewPanel transactionViewPanel;
    private EditableTransactionViewPanel editableTransactionViewPanel;
    private PathViewPanel pathViewPanel;
    private SummaryViewPanel summaryViewPanel;

    /**
     * 新建会话框架, 并使用指定的会话和文件来初始化它.
     */
    public SessionFrame(Session session, File file) {
        super(session, file);
    }

    /**
     * 使用指定会话新建会话框架.
     */
    public SessionFrame(Session session) {
        // Post-increment: the first such frame is titled "会话 1" and the counter becomes 2 for the
        // next one.
        super(session, "会话 " + sessionCount++);
    }

    @Override
    protected void init() {
        this.transactionViewPanel = new TransactionViewPanel(this);
        this.editableTransactionViewPanel = new EditableTransactionViewPanel(this);
        this.pathViewPanel = new PathViewPanel(this);

        this.summaryViewPanel = new SummaryViewPanel(this);

        // The listener covers later orientation changes only, so the current orientation is
        // applied once by hand on the next line.
        addPropertyChangeListener("orientation", new OrientationListener(this));
        transactionViewPanel.setOrientation(getOrientation());

        // The panels and the orientation listener are in place before super.init() runs.
        super.init();
    }

    private void showTransaction(Transaction transaction) {
        transactionViewPanel.show(transaction);
        // The panel is filled first and then made the current view; the three other show methods
        // follow the same order.
        setCurrentViewPanel(transactionViewPanel);
    }

    private void showEditableTransaction(EditableTransaction editableTransaction) {
        editableTransactionViewPanel.show(editableTransaction);
        setCurrentViewPanel(editableTransactionViewPanel);
    }

    private void showPath(Path path) {
        pathViewPanel.show(path);
        setCurrentViewPanel(pathViewPanel);
    }

    private void showSummary(ModelNode[] nodes) {
        summaryViewPanel.show(nodes);
        setCurrentViewPanel(summaryViewPanel);
    }

    protected void viewModelNode(ModelNode modelNode) {
        // EditableTransaction is tested before Transaction, so a node matching both goes to the
        // editable panel; any other node type leaves the view unchanged.
        if (modelNode instanceof EditableTransaction) {
            showEditableTransaction((EditableTransaction) modelNode);
        } else if (modelNode instanceof Transaction) {
            showTransaction((Transaction) modelNode);
        } else if (modelNode instanceof Path) {
            showPath((Path) modelNode);
        }
    }

    protected void viewModelNodes(ModelNode[] nodes) {
        showSummary(nodes);
    }

    public void select(ModelNodeHit hit) {
        super.select(hit);

        // SelectHitRunnable runs on a later event-thread turn, after super.select has returned.
        SwingUtilities.invokeLater(new SelectHitRunnable(this, hit));
    }

    /**
     * All four panels are cleared, not just the current one, before the superclass clears its own
     * state.
     */
    protected void clearViewer() {
        transactionViewPanel.clear();
        editableTransactionViewPanel.clear();
        pathViewPanel.clear();
        summaryViewPanel.clear();

        super.clearViewer();
    }

    /**
     * Each panel is null-checked because this can be called before init has created them.
     */
    public void updateUI() {
        super.updateUI();
        if (transactionViewPanel != null)
            SwingUtilities.updateComponentTreeUI(transactionViewPanel.getComponent());
        if (editableTransactionViewPanel != null)
            SwingUtilities.updateComponentTreeUI(editableTransactionViewPanel.getComponent());
        if (pathViewPanel != null)
            SwingUtilities.updateComponentTreeUI(pathViewPanel.getComponent());
        if (summaryViewPanel != null)
            SwingUtilities.updateComponentTreeUI(summaryViewPanel.getComponent());
    }


}
