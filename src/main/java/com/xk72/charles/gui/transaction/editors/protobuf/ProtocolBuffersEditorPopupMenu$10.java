package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Clear the whole field. */
final class ProtocolBuffersEditorPopupMenu$10 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$10(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        delete(field().getParentMessage(), field().getField(), -1);
    }
}
