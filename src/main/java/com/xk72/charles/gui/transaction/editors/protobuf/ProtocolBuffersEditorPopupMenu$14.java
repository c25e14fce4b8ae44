package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Delete the field. */
final class ProtocolBuffersEditorPopupMenu$14 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$14(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        delete(field());
    }
}
