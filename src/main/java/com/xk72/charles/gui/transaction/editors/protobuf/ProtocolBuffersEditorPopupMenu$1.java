package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufRepeatedNode;

/** Add an element at the end of the repeated field. */
final class ProtocolBuffersEditorPopupMenu$1 extends ProtobufEditAction {
    ProtocolBuffersEditorPopupMenu$1(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
        super(menu, name, node);
    }

    void edit() {
        insert(((ProtobufRepeatedNode) node).getParentMessage(), ((ProtobufRepeatedNode) node).getField(), Integer.MAX_VALUE);
    }
}
