package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;

/** Fields of a message its descriptor does not name, by number. */
public class ProtobufUnknownNode extends ProtobufNode {
    private final UnknownFieldSet fields;

    ProtobufUnknownNode(ProtobufNode parent, UnknownFieldSet fields) {
        super(parent, "未知字段");
        this.fields = fields;
    }

    /** The field node the unknown fields belong to, when it is one. */
    public ProtobufNode getChild() {
        // Null when the parent is a message node or any other non-field node.
        return parent instanceof ProtobufFieldNode ? parent : null;
    }

    @Override
    public String getTypeName() {
        return "unknown";
    }

    @Override
    public String getValueText() {
        // Single-line text form, so the whole set fits in one table cell.
        return TextFormat.printer().emittingSingleLine(true).printToString(fields);
    }
}
