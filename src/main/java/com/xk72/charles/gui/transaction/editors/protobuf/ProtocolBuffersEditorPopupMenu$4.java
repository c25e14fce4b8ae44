package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufMessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;

/** Clear every field of the message. */
final class ProtocolBuffersEditorPopupMenu$4 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$4(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
        super(menu, name, node);
    }

    void edit() {
        clearMessage((ProtobufMessageNode) node);
    }
}
