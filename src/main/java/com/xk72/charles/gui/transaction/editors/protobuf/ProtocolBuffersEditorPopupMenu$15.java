package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Clear the value back to its default. */
final class ProtocolBuffersEditorPopupMenu$15 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$15(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        delete(field().getParentMessage(), field().getField(), -1);
    }
}
