package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Insert a new element after this one. */
final class ProtocolBuffersEditorPopupMenu$6 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$6(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        insert(field().getParentMessage(), field().getField(), field().getIndex() + 1);
    }
}
