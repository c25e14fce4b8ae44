package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufRepeatedNode;

/** Clear the repeated field. */
final class ProtocolBuffersEditorPopupMenu$2 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$2(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
        super(menu, name, node);
    }

    void edit() {
        delete(((ProtobufRepeatedNode) node).getParentMessage(), ((ProtobufRepeatedNode) node).getField(), -1);
    }
}
