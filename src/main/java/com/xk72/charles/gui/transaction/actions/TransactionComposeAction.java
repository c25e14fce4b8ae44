/*
 * Makes an editable copy of a transaction, marks it selected and adds it under the nearest Path
 * ancestor. A response-only transaction is cloned, and its response is copied into the request. A
 * CONNECT tunnel is rebuilt as a plain GET to the same URL.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TransactionComposeAction extends AbstractAction {

    private final Transaction transaction;

    public TransactionComposeAction(Transaction transaction) {
        super("撰写");
        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (transaction != null) {
            Transaction transaction = this.transaction;
            ModelNode parent;
            // Climbs the parents until it reaches a Path node, where the copy is added.
            for (parent = transaction.getParent(); !(parent instanceof Path); parent = parent.getParent()) {
            }
            // Only a transaction with no request but a full response qualifies. The clone leaves
            // the original unchanged, and its response header, body and decoded flag become the
            // request.
            if (transaction.getRequestHeader() == null && transaction.getRequestBodyStream() == null && transaction.getResponseHeader() != null && transaction.getResponseBodyStream() != null) {
                transaction = (Transaction) transaction.clone();
                transaction.setRequestHeader(transaction.getResponseHeader());
                transaction.setRequestBody(transaction.getResponseBody());
                transaction.setRequestBodyDecoded(transaction.isResponseBodyDecoded());
            }
            if ("CONNECT".equals(transaction.getMethod())) {
                // The tunnel is replaced by a new GET that is built only from its URL and protocol
                // version.
                transaction = AbstractComposeAction.buildTransaction(transaction.toURL(), "GET", null, transaction.getProtocolVersion());
            if ("socket".equals(transaction.getProtocol())) {
                    transaction.setProtocol("https");
                try {
                        // When the port equals the https default (for example both 443), the
                        // actual port keeps 443 and the port becomes -1. An unsupported-protocol
                        // error leaves both ports as they were.
                        int httpsPort = HttpUtils.getDefaultPort("https");
                        if (httpsPort == transaction.getPort()) {
                        transaction.setActualPort(httpsPort);
                            transaction.setPort(-1);
                    }
                } catch (UnsupportedProtocolException e) {
                }
            }
            }
            EditableTransaction editableTransaction = new EditableTransaction(transaction);
            editableTransaction.putProperty("选择", Boolean.TRUE);
            parent.addChild(editableTransaction);
        }
    }
}
