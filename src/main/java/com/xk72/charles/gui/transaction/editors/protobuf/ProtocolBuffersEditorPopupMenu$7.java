package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Delete this element of the repeated field. */
final class ProtocolBuffersEditorPopupMenu$7 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$7(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        delete(field());
    }
}
