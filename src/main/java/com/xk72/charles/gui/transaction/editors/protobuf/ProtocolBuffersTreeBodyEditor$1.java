package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/** Delete or Backspace: deletes the selected fields, the last first so earlier rows keep their place. */
final class ProtocolBuffersTreeBodyEditor$1 extends AbstractAction {
    private final ProtocolBuffersTreeBodyEditor editor;

    ProtocolBuffersTreeBodyEditor$1(ProtocolBuffersTreeBodyEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        if (editor.treeTable == null || editor.treeTable.isEditing()) {
            return;
        }
        List<ProtobufFieldNode> selected = new ArrayList<>();
        for (int row : editor.treeTable.getSelectedRows()) {
            Object node = editor.treeTable.getTree().getPathForRow(row).getLastPathComponent();
            if (node instanceof ProtobufFieldNode && ((ProtobufFieldNode) node).isDeletable()) {
                selected.add((ProtobufFieldNode) node);
            }
        }
        for (int i = selected.size() - 1; i >= 0; i--) {
            ProtobufEditAction.delete(selected.get(i));
        }
        if (!selected.isEmpty()) {
            ProtobufEditAction.refresh(editor.treeTable);
        }
    }
}
