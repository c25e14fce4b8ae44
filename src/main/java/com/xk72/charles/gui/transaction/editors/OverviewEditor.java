package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits what the first line holds: for a request the method, URL and protocol version it is sent
 * with, for a response the status code and reason phrase.
 */
public final class OverviewEditor extends AbstractTransactionViewer {
    private final JComboBox<String> method = new JComboBox<>(new String[]{"GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE"});
    private final JTextField url = new JTextField(40);
    private final JComboBox<String> version = new JComboBox<>(new String[]{"HTTP/1.0", "HTTP/1.1", "HTTP/2.0"});
    private final JTextField status = new JTextField(5);
    private final JTextField reason = new JTextField(20);
    private Transaction transaction;
    private int type;
    private String loaded;

    public OverviewEditor() {
        // Editable so that a method or version outside the lists can be typed.
        method.setEditable(true);
        version.setEditable(true);
    }

    @Override
    public String getTitle() {
        return "概览";
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public boolean isEditable(Transaction transaction, int type) {
        return true;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        return ViewerUtils.getHeaders(transaction, type) instanceof HttpFields;
    }

    private String current() {
        return ViewerUtils.isRequest(type) ? method.getSelectedItem() + " " + url.getText().trim() + " " + version.getSelectedItem()
                : status.getText().trim() + " " + reason.getText().trim();
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        this.transaction = transaction;
        this.type = type;
        JPanel panel = new JPanel(FormUtils.createFormLayout());
        if (ViewerUtils.isRequest(type)) {
            method.setSelectedItem(transaction.getMethod());
            url.setText(String.valueOf(transaction.toURL()));
            version.setSelectedItem(transaction.getProtocolVersion());
            panel.add(new JLabel("方法:"));
            panel.add(method, "growx 0");
            panel.add(new JLabel("URL:"));
            panel.add(url);
            panel.add(new JLabel("协议版本:"));
            panel.add(version, "growx 0");
        } else {
            HttpFields head = (HttpFields) transaction.getResponseHeader();
            status.setText(String.valueOf(head.getResponseStatus()));
            String description;
            // A failing description lookup leaves the reason empty rather than failing the panel.
            try {
                description = head.getResponseStatusDescription();
            } catch (Exception e) {
                description = null;
            }
            reason.setText(description != null ? description : "");
            panel.add(new JLabel("状态:"));
            panel.add(status, "growx 0");
            panel.add(new JLabel("原因:"));
            panel.add(reason);
        }
        // Snapshot taken after the fields are filled, so committing an untouched panel writes
        // nothing.
        loaded = current();
        return new ViewerPanel(panel);
    }

    @Override
    public boolean commitChanges(boolean force) {
        if (transaction == null || current().equals(loaded)) {
            return true;
        }
        try {
            if (ViewerUtils.isRequest(type)) {
                // The URL is parsed before anything is set, so a malformed URL fails with the
                // transaction unchanged.
                URL target = new URL(url.getText().trim());
                String m = String.valueOf(method.getSelectedItem()).trim();
                String v = String.valueOf(version.getSelectedItem()).trim();
                // Taken before the transaction is updated, so it compares the edit with the host
                // and port as loaded.
                boolean hostChanged = !target.getHost().equals(transaction.getHost()) || target.getPort() != transaction.getPort();
                transaction.setMethod(m);
                transaction.setURL(target);
                transaction.setProtocolVersion(v);
                Fields head = transaction.getRequestHeader().clone();
                if (head instanceof HttpFields) {
                    // Keeps the old request line's form: absolute ("://") stays absolute, anything
                    // else stays a path.
                    String line = ((HttpFields) head).getRequestString();
                    ((HttpFields) head).setRequestFields(m, target.getProtocol(), target.getHost(), target.getPort(), transaction.getFile(), v,
                            line != null && line.contains("://"));
                }
                if (hostChanged) {
                    head.setHost(target.getHost() + (target.getPort() < 0 ? "" : ":" + target.getPort()));
                }
                transaction.setRequestHeader(head);
            } else {
                HttpFields head = (HttpFields) transaction.getResponseHeader().clone();
                // A blank reason is passed as null. A non-numeric status throws
                // NumberFormatException, handled below.
                head.setResponseStatus(Integer.parseInt(status.getText().trim()), reason.getText().trim().isEmpty() ? null : reason.getText().trim());
                transaction.setResponseHeader(head);
            }
        } catch (MalformedURLException | NumberFormatException e) {
            // A forced commit stays silent. Either way it returns false and loaded is not updated,
            // so the edit still counts as pending.
            if (!force) {
                CharlesContext.getInstance().error(getTitle(), (ViewerUtils.isRequest(type) ? "无效的URL: " : "无效的状态: ") + e.getMessage());
            }
            return false;
        }
        // New snapshot, so the same values are not written again on the next commit.
        loaded = current();
        return true;
    }

    @Override
    public void reset() {
        // The fields keep their values, but commitChanges does nothing until the next
        // createViewerComponent.
        transaction = null;
    }
}
