package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Clear the unknown fields of the message. */
final class ProtocolBuffersEditorPopupMenu$9 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$9(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        clearUnknownFields(field().getParentMessage());
    }
}
