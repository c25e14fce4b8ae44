package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

public class MultipartBodyEditorPopupMenu extends TransactionViewerPopupMenu {
    final JTreeTable table;

    public MultipartBodyEditorPopupMenu(final Transaction transaction, final JTreeTable table) {
        super(transaction);
        this.table = table;
    }

    @Override
    protected void prepare(MouseEvent event) {
        final MultipartBodyModel model = (MultipartBodyModel) table.getTree().getModel();
        // Row indices are captured when the menu opens; with a nested part expanded, a row is not
        // the index of a root child, so each action looks up the part shown in the row.
        final int[] selectedRows = table.getSelectedRows();

        // 添加文本部分
        add(new AbstractAction("添加文本部分") {
            @Override
            public void actionPerformed(ActionEvent animationEvent) {
                model.addTextPart();
            }
        });

        // 添加文件部分
        add(new AbstractAction("添加文件部分") {
            @Override
            public void actionPerformed(ActionEvent animationEvent) {
                model.addFilePart();
            }
        });

        // Delete and the move actions are offered only when at least one row is selected.
        if (selectedRows != null && selectedRows.length > 0) {
            add(new AbstractAction("删除部分") {
                @Override
                public void actionPerformed(ActionEvent animationEvent) {
                    // Parts are removed from the last selected row to the first, so earlier
                    // removals do not shift rows still waiting to be removed.
                    for (int i = selectedRows.length - 1 ; i >= 0 ; i--) {
                        MultipartNameValue mnv = (MultipartNameValue) table.getTree().getPathForRow(selectedRows[i]).getLastPathComponent();
                        // a nested part is not removed
                        if (model.getIndexOfChild(model.getRoot(), mnv) >= 0) model.removeValue(mnv);
                    }
                }
            });

            add(new AbstractAction("上移") {
                @Override
                public void actionPerformed(ActionEvent animationEvent) {
                    // Moving in ascending order keeps a selected block together: rows 2 and 3
                    // become 1 and 2.
                    for (int r : selectedRows) {
                        MultipartNameValue mnv = (MultipartNameValue) table.getTree().getPathForRow(r).getLastPathComponent();
                        int index = model.getIndexOfChild(model.getRoot(), mnv);
                        // insertValueAt moves the part up one place; a nested part is not moved.
                        if (index >= 0) model.insertValueAt(index, mnv);
                    }
                }
            });

            add(new AbstractAction("下移") {
                @Override
                public void actionPerformed(ActionEvent animationEvent) {
                    // Moving in descending order keeps a block together: rows 2 and 3 become 3 and
                    // 4, with row 3 moving first.
                    for (int i = selectedRows.length - 1 ; i >= 0 ; i--) {
                        MultipartNameValue mnv = (MultipartNameValue) table.getTree().getPathForRow(selectedRows[i]).getLastPathComponent();
                        int index = model.getIndexOfChild(model.getRoot(), mnv);
                        // replaceValueAt moves the part down one place; a nested part is not moved.
                        if (index >= 0) model.replaceValueAt(index, mnv);
                    }
                }
            });
        }
    }
}
