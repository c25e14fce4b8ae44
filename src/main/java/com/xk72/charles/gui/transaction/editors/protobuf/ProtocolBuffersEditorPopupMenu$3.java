package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufMessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;

/** Add a field to the message. */
final class ProtocolBuffersEditorPopupMenu$3 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$3(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
        super(menu, name, node);
    }

    void edit() {
        addEntry((ProtobufMessageNode) node, table());
    }
}
