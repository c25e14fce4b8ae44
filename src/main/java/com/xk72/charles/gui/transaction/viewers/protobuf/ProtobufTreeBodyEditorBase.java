package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

/**
 * A protobuf body as a tree of its messages and fields.
 */
public class ProtobufTreeBodyEditorBase extends AbstractProtocolBuffersViewer {

    @Override
    public String getTitle() {
        return "协议缓冲区";
    }

    @Override
    public int getPosition() {
        return 13;
    }

    @Override
    public int getSearchPriority() {
        return 60;
    }

    protected JTreeTable createTreeTable(ProtobufTreeModelBase model, Transaction transaction) {
        JTreeTable treeTable = new JTreeTable(model);
        // The root row is hidden, so the top rows are its children. Root handles keep those rows
        // expandable.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.addMouseListener(new TableMouseListener(1, 0));
        configureTable(treeTable);
        TreePathUtils.expand(treeTable.getTree(), true, 3);
        return treeTable;
    }

    @Override
    protected ViewerPanel createMessagePanel(ParsedProtobufMessage m, Transaction t) {
        // Always read-only here; this panel shows the messages without editing them.
        return new ViewerPanel(createTreeTable(new ProtobufTreeModelBase(m, true), t));
    }
}
