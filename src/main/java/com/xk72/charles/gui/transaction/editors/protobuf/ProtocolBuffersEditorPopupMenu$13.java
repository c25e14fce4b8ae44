package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Delete this element of the repeated field. */
final class ProtocolBuffersEditorPopupMenu$13 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$13(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        delete(field());
    }
}
