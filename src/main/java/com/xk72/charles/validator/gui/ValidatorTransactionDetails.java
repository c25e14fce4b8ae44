/*
 * Detail rows for a single validator transaction: URL, status, content type, failure, warnings and
 * errors, with each warning and error message as a child row. update reads the first node, fills
 * every row and rebuilds the message children from scratch. It then adds or removes the failure
 * row depending on whether the transaction holds an exception. The constructor attaches the
 * failure row, so it stays visible until the first update of a transaction without an exception.
 * reset leaves the rows as they are.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.gui.transaction.general.SummaryBase;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;

import java.util.Iterator;

public final class ValidatorTransactionDetails extends SummaryBase {

    private static final String EMPTY_VALUE = "-";
    private DefaultTreeTableNode root;
    private final DefaultTreeTableModel treeModel;
    private DefaultTreeTableNode urlNode;
    private DefaultTreeTableNode statusNode;
    private DefaultTreeTableNode contentTypeNode;
    private DefaultTreeTableNode failureNode;
    private DefaultTreeTableNode warningsNode;
    private DefaultTreeTableNode errorsNode;

    public ValidatorTransactionDetails() {
        this.root = new DefaultTreeTableNode();
        this.treeModel = new DefaultTreeTableModel(this.root);
        this.treeModel.addColumn("名称");
        this.treeModel.addColumn("值", String.class);
        this.root.add(this.urlNode = new DefaultTreeTableNode("URL"));
        this.root.add(this.statusNode = new DefaultTreeTableNode("状态"));
        this.root.add(this.contentTypeNode = new DefaultTreeTableNode("Content-Type"));
        this.root.add(this.failureNode = new DefaultTreeTableNode("失败"));
        this.root.add(this.warningsNode = new DefaultTreeTableNode("警告"));
        this.root.add(this.errorsNode = new DefaultTreeTableNode("错误"));
    }

    @Override
    public final TreeTableCell getTreeTableModel() {
        return this.treeModel;
    }

    /**
     * Appends a new set of the six rows to root and points the fields at them. Rows already
     * attached stay in place.
     */
    private void buildTree() {
        this.root.add(this.urlNode = new DefaultTreeTableNode("URL"));
        this.root.add(this.statusNode = new DefaultTreeTableNode("状态"));
        this.root.add(this.contentTypeNode = new DefaultTreeTableNode("Content-Type"));
        this.root.add(this.failureNode = new DefaultTreeTableNode("失败"));
        this.root.add(this.warningsNode = new DefaultTreeTableNode("警告"));
        this.root.add(this.errorsNode = new DefaultTreeTableNode("错误"));
    }

    @Override
    public final void update(final ModelNode[] nodes) {
        // Only the first node is shown. nodes must be non-empty and start with a
        // ValidatorTransaction, or the index or the cast throws.
        final ValidatorTransaction transaction = (ValidatorTransaction) nodes[0];
        this.urlNode.setValue(transaction.toString());
        if (transaction.getSource().getResponseHeader() != null) {
            this.contentTypeNode.setValue(HeaderFormatter.getContentType(transaction.getSource().getResponseHeader(), "-"));
        } else {
            this.contentTypeNode.setValue("-");
        }
        // isComplete is checked first, so an incomplete transaction reads pending whatever
        // isFailed says. A complete one reads failed, otherwise valid or invalid.
        if (transaction.isComplete()) {
            if (!transaction.isFailed()) {
                this.statusNode.setValue(transaction.isValid() ? "有效" : "无效");
            } else {
                this.statusNode.setValue("失败");
            }
        } else {
            this.statusNode.setValue("等待中");
        }
        this.warningsNode.setValue(transaction.getWarningCount());
        this.errorsNode.setValue(transaction.getErrorCount());
        // Old message rows are dropped before the new ones are added, so repeated updates do not
        // pile up duplicates.
        this.warningsNode.removeAllChildren();
        this.errorsNode.removeAllChildren();
        // A null or empty list adds no children. The count row above comes from getWarningCount,
        // not from this list's size.
        if (transaction.getWarnings() != null && !transaction.getWarnings().isEmpty()) {
            final Iterator<ValidatorMessage> iterator = transaction.getWarnings().iterator();
            while (iterator.hasNext()) {
                final DefaultTreeTableNode treeNode = createMessageNode(iterator.next());
                this.warningsNode.add(treeNode);
            }
        }
        if (transaction.getErrors() != null && !transaction.getErrors().isEmpty()) {
            final Iterator<ValidatorMessage> iterator2 = transaction.getErrors().iterator();
            while (iterator2.hasNext()) {
                final DefaultTreeTableNode treeNode2 = createMessageNode(iterator2.next());
                this.errorsNode.add(treeNode2);
            }
        }
        boolean failed = false;
        if (transaction.getException() != null) {
            final Exception exception;
            // Proxy and remote-close exceptions show their own message. Any other exception is
            // turned into text by ErrorMessages.describe.
            if (!((exception = transaction.getException()) instanceof ProxyException) && !(exception instanceof RemoteServerClosedConnectionException)) {
                this.failureNode.setValue(ErrorMessages.describe(exception));
            } else {
                this.failureNode.setValue(exception.getMessage());
            }
            failed = true;
        }
        // The reload refreshes values and message children. Moving the failure row then gets its
        // own insert or remove event.
        this.treeModel.reload();
        // the failure row is only shown while the transaction has an exception
        if (failed) {
            // The membership check stops a second failing update from inserting the row twice. The
            // row returns right after the status row.
            if (!this.root.isNodeChild(this.failureNode)) {
                this.root.insertChildAfter(this.failureNode, this.statusNode);
                this.treeModel.nodesInserted(new Object[]{this.root}, new Object[]{this.failureNode});
            }
        } else {
            final int indexOf;
            // The row is detached, not cleared. The event reports the index it held before
            // removal, for example 2 when it sat after URL and status.
            if ((indexOf = this.root.getIndex(this.failureNode)) != -1) {
                this.root.remove(indexOf);
                this.treeModel.nodesRemoved(new Object[]{this.root}, new int[]{indexOf}, new Object[]{this.failureNode});
            }
        }
    }

    /**
     * Performs the same refresh as update, but takes the transaction directly instead of from a
     * node array.
     */
    private void updateFromTransaction(final ValidatorTransaction transaction) {
        this.urlNode.setValue(transaction.toString());
        if (transaction.getSource().getResponseHeader() != null) {
            this.contentTypeNode.setValue(HeaderFormatter.getContentType(transaction.getSource().getResponseHeader(), "-"));
        } else {
            this.contentTypeNode.setValue("-");
        }
        if (transaction.isComplete()) {
            if (!transaction.isFailed()) {
                this.statusNode.setValue(transaction.isValid() ? "有效" : "无效");
            } else {
                this.statusNode.setValue("失败");
            }
        } else {
            this.statusNode.setValue("等待中");
        }
        this.warningsNode.setValue(transaction.getWarningCount());
        this.errorsNode.setValue(transaction.getErrorCount());
        this.warningsNode.removeAllChildren();
        this.errorsNode.removeAllChildren();
        if (transaction.getWarnings() != null && !transaction.getWarnings().isEmpty()) {
            final Iterator<ValidatorMessage> iterator = transaction.getWarnings().iterator();
            while (iterator.hasNext()) {
                final DefaultTreeTableNode treeNode = createMessageNode(iterator.next());
                this.warningsNode.add(treeNode);
            }
        }
        if (transaction.getErrors() != null && !transaction.getErrors().isEmpty()) {
            final Iterator<ValidatorMessage> iterator2 = transaction.getErrors().iterator();
            while (iterator2.hasNext()) {
                final DefaultTreeTableNode treeNode2 = createMessageNode(iterator2.next());
                this.errorsNode.add(treeNode2);
            }
        }
        boolean failed = false;
        if (transaction.getException() != null) {
            final Exception exception;
            if (!((exception = transaction.getException()) instanceof ProxyException) && !(exception instanceof RemoteServerClosedConnectionException)) {
                this.failureNode.setValue(ErrorMessages.describe(exception));
            } else {
                this.failureNode.setValue(exception.getMessage());
            }
            failed = true;
        }
        this.treeModel.reload();
        if (failed) {
            if (!this.root.isNodeChild(this.failureNode)) {
                this.root.insertChildAfter(this.failureNode, this.statusNode);
                this.treeModel.nodesInserted(new Object[]{this.root}, new Object[]{this.failureNode});
            }
        } else {
            final int indexOf;
            if ((indexOf = this.root.getIndex(this.failureNode)) != -1) {
                this.root.remove(indexOf);
                this.treeModel.nodesRemoved(new Object[]{this.root}, new int[]{indexOf}, new Object[]{this.failureNode});
            }
        }
    }

    private static DefaultTreeTableNode createMessageNode(final ValidatorMessage message) {
        // the message is the node's value; the user object is the node's name
        return new DefaultTreeTableNode((message.getLine() != null) ? ("行 " + message.getLine() + ((message.getCol() != null) ? (" Col " + message.getCol()) : "")) : "General", message);
    }

    /**
     * Nothing is cleared, so the rows keep the last transaction's values.
     */
    @Override
    public final void reset() {
    }
}
