package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

/** Insert a new element before this one. */
final class ProtocolBuffersEditorPopupMenu$11 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$11(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
        super(menu, name, node);
    }

    private ProtobufFieldNode field() {
        return (ProtobufFieldNode) node;
    }

    void edit() {
        insert(field().getParentMessage(), field().getField(), field().getIndex());
    }
}
