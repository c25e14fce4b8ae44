/*
 * Handles drag-and-drop and clipboard transfer of transactions in the navigator, while passing any
 * other kind of data to a wrapped TransferHandler. On export, the delegate copies into a private
 * clipboard so its Transferable can be captured; the finished transactions under the selected
 * nodes are then gathered, and both are packed into a NavigatorTransferable. On import,
 * transaction data is cloned into the session and other flavors go to the delegate. After a MOVE,
 * exportDone removes the exported transactions from their source.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * 允许导航中拖动事务
 ********************************
 */
public class NavigatorTransferHandler extends TransferHandler {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.navigator.NavigatorTransferHandler");
    /**
     * Flavor under which the transaction list is offered and read back; importData and exportDone
     * cast the data for it to List<Transaction>.
     */
    static final DataFlavor transactionFlavor = new DataFlavor(Transaction.class, "Transaction");

    /**
     * May be null; every use checks it first, and with no delegate only transaction data is
     * handled.
     */
    private final TransferHandler delegate;
    private final Session session;

    public NavigatorTransferHandler(TransferHandler delegate, Session session) {
        this.delegate = delegate;
        this.session = session;
    }


    /**
     * Transaction data is always accepted; anything else is accepted only if a delegate exists and
     * accepts it.
     */
    public boolean canImport(TransferSupport support) {
        if (support.isDataFlavorSupported(transactionFlavor))
            return true;

        if (delegate != null && delegate.canImport(support)) {
            return true;
        }

        return false;
    }

    protected Transferable createTransferable(JComponent component) {
        Transferable delegateTransferable = null;
        // The delegate is asked to export only when it allows COPY; otherwise delegateTransferable
        // stays null.
        if (delegate != null && (this.delegate.getSourceActions(component) & COPY) != 0) {
            // A private clipboard captures the delegate's output without touching the system
            // clipboard, and getContents(null) reads it back.
            Clipboard dummyClipboard = new Clipboard("dummy");
            delegate.exportToClipboard(component, dummyClipboard, COPY);
            delegateTransferable = dummyClipboard.getContents(null);
        }

        // The list may be empty when there is no context or selection, and a transferable is still
        // built.
        List<Transaction> toTransfer = collectTransactions(component);

        return new NavigatorTransferable(this, delegateTransferable, toTransfer);
    }

    protected void exportDone(JComponent component, Transferable transferable, int action) {
        // Only MOVE removes the originals, while COPY leaves them in place; if reading the data
        // fails, the error is logged and nothing is removed.
        if (action == MOVE) {
            try {
                for (Transaction transaction : (List<Transaction>) transferable.getTransferData(transactionFlavor))
                    transaction.remove();
            } catch (UnsupportedFlavorException e) {
                logger.log(Level.WARNING, "导出事务数据时出错", e);
            } catch (IOException e) {
                logger.log(Level.WARNING, "导出事务数据时出错", e);
            }
        }
    }

    private List<Transaction> collectTransactions(JComponent component) {
        NavigatorContext context = NavigatorContext.forComponent(component);
        if (context == null)
            return Collections.emptyList();

        // Assumes the context's nodes are a ModelNode array; a null selection yields an empty list
        // rather than an error.
        final ModelNode[] selectedNodes = (ModelNode[]) context.getNodes();
        if (selectedNodes == null)
            return Collections.emptyList();

        NodeCollector collector = new NodeCollector();
        collector.setNodes(selectedNodes);
        List<Transaction> toTransfer = collector.collect();
        // Unfinished transactions are dropped, so a request still in progress is never dragged.
        for (Iterator<Transaction> i = toTransfer.iterator(); i.hasNext();)
            if (!isFinished(i.next()))
                i.remove();

        return toTransfer;
    }

    /**
     * Both copy and move are always offered, whatever the delegate allows.
     */
    public int getSourceActions(JComponent component) {
        return COPY_OR_MOVE;
    }


    @Override
    public boolean importData(TransferSupport support) {
        try {
            // Non-transaction data goes to the delegate, and the result is false when there is
            // none.
            if (!support.isDataFlavorSupported(transactionFlavor))
                return delegate != null && delegate.importData(support);

            Transferable transferable = support.getTransferable();

            for (Transaction transaction : (List<Transaction>) transferable.getTransferData(transactionFlavor)) {
                // Adds a clone rather than the dropped object, so the instance that exportDone may
                // remove after a MOVE is not the one inserted into this session.
                Transaction t2 = (Transaction) transaction.clone();
                session.addTransaction(t2);
            }

            return true;
        } catch (UnsupportedFlavorException e) {
            logger.log(Level.WARNING, "导入事务数据时出错", e);
            return false;
        } catch (IOException e) {
            logger.log(Level.WARNING, "导入事务数据时出错", e);
            return false;
        }
    }

    /**
     * COMPLETE, EXCEPTION and BLOCKED count as finished; every other status returns false.
     */
    private static boolean isFinished(Transaction transaction) {
        switch (transaction.getStatus()) {
            case COMPLETE:
            case EXCEPTION:
            case BLOCKED:
                return true;
            default:
                return false;
        }
    }
}
