package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A message: one child per field set (repeated fields grouped), then its unknown fields. A nested
 * message writes itself back into its owner's field when changed.
 */
public class ProtobufMessageNode extends ProtobufNode {
    /**
     * Package-private so field nodes can edit it directly; each edit must be followed by changed()
     * to reach the owner.
     */
    final Message.Builder builder;
    private final ProtobufMessageNode owner;
    private final Descriptors.FieldDescriptor ownerField;
    private final int ownerIndex;

    ProtobufMessageNode(ProtobufNode parent, String name, Message.Builder builder, ProtobufMessageNode owner,
                        Descriptors.FieldDescriptor ownerField, int ownerIndex) {
        super(parent, name);
        this.builder = builder;
        this.owner = owner;
        this.ownerField = ownerField;
        this.ownerIndex = ownerIndex;
    }

    public Descriptors.Descriptor getDescriptor() {
        return builder.getDescriptorForType();
    }

    public Message.Builder getBuilder() {
        return builder;
    }

    public Message build() {
        return builder.build();
    }

    @Override
    public String getTypeName() {
        return getDescriptor().getName();
    }

    @Override
    protected List<ProtobufNode> createChildren() {
        List<ProtobufNode> children = new ArrayList<>();
        // getAllFields lists only fields that are set. A repeated field with no elements gets no
        // row.
        for (Map.Entry<Descriptors.FieldDescriptor, Object> e : builder.getAllFields().entrySet()) {
            Descriptors.FieldDescriptor fd = e.getKey();
            children.add(fd.isRepeated() ? new ProtobufRepeatedNode(this, fd) : createValueNode(this, fd.getName(), fd, -1, e.getValue()));
        }
        // The unknown-fields row is added only when there is at least one unknown field.
        if (!builder.getUnknownFields().asMap().isEmpty()) {
            children.add(new ProtobufUnknownNode(this, builder.getUnknownFields()));
        }
        return children;
    }

    ProtobufNode createValueNode(ProtobufNode parent, String name, Descriptors.FieldDescriptor fd, int index, Object value) {
        if (value instanceof Message) {
            // A nested message edits its own builder copy. Its owner sees the edits only when
            // changed() writes the built copy back at fd/index.
            return new ProtobufMessageNode(parent, name, ((Message) value).toBuilder(), this, fd, index);
        }
        return new ProtobufEntryNode(parent, name, this, fd, index);
    }

    /** Shows the field at the index again after its value changed. */
    public void refreshEntry(int index) {
        rebuild();
    }

    /** Writes this message into its owner after a change. */
    public void changed() {
        // Walks up to the root, building and setting the value at each level. The root has no
        // owner and keeps its builder.
        if (owner != null) {
            if (ownerIndex >= 0) {
                owner.builder.setRepeatedField(ownerField, ownerIndex, builder.build());
            } else {
                owner.builder.setField(ownerField, builder.build());
            }
            owner.changed();
        }
    }
}
