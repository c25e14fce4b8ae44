package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

import java.util.ArrayList;
import java.util.List;

/** A repeated field: one child per element. */
public class ProtobufRepeatedNode extends ProtobufNode {
    private final ProtobufMessageNode message;
    private final Descriptors.FieldDescriptor field;

    ProtobufRepeatedNode(ProtobufMessageNode message, Descriptors.FieldDescriptor field) {
        // The message is both the tree parent and the owner of the field; the row is named after
        // the field.
        super(message, field.getName());
        this.message = message;
        this.field = field;
    }

    public ProtobufMessageNode getParentMessage() {
        return message;
    }

    public Descriptors.FieldDescriptor getField() {
        return field;
    }

    @Override
    public String getTypeName() {
        return "repeated " + field.getType().name().toLowerCase();
    }

    @Override
    public String getValueText() {
        // For example "3 项" for three elements.
        return message.builder.getRepeatedFieldCount(field) + " 项";
    }

    @Override
    protected List<ProtobufNode> createChildren() {
        List<ProtobufNode> children = new ArrayList<>();
        for (int i = 0; i < message.builder.getRepeatedFieldCount(field); i++) {
            // Rows are named "[0]", "[1]", and so on. The message makes each node, so a nested
            // element message writes back at index i.
            children.add(message.createValueNode(this, "[" + i + "]", field, i, message.builder.getRepeatedField(field, i)));
        }
        return children;
    }
}
