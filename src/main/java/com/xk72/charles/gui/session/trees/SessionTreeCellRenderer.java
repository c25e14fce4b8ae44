package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.session.HighlightManager;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/** Session nodes by name: hosts, path segments, and transactions as "METHOD file"; highlighted. */
public class SessionTreeCellRenderer extends DefaultTreeCellRenderer {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass sets the icon, the selection colours and the default text; the branches
        // below only replace the text.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof Transaction) {
            Transaction t = (Transaction) value;
            // In the structure tree the host and path are already ancestors, so only the method
            // and the query or file name are shown.
            boolean structure = tree.getModel() instanceof StructureTreeModel;
            String text = structure ? (t.getMethod() + " " + (t.getQuery() != null ? "?" + t.getQuery() : t.getFileName() != null ? t.getFileName() : ""))
                    : t.toString();
            if (t.getStatus() == ProxyEventStatus.EXCEPTION) {
                text += " (失败)";
            } else if (t.getStatus() != ProxyEventStatus.COMPLETE && t.getStatus() != null && t.getStatus() != ProxyEventStatus.BLOCKED) {
                text += " …";
            }
            setText(text);
        } else if (value instanceof Host) {
            setText(value.toString());
        } else if (value instanceof Path) {
            setText(((Path) value).getName());
        }
        Color color = value instanceof ModelNode ? HighlightManager.getColor((ModelNode) value) : null;
        // Selected rows keep the selection colours; an unhighlighted row clears its background and
        // opacity, because this one component draws every row.
        if (!selected) {
            setBackgroundNonSelectionColor(color);
            setOpaque(color != null);
            setBackground(color);
        }
        return this;
    }
}
