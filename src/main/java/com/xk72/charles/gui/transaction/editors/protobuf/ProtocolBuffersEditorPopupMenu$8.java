package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Delete the field. */
final class ProtocolBuffersEditorPopupMenu$8 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$8(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        delete(field());
    }
}
