package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a message (the element at {@code index} of a repeated field, or -1).
 */
public abstract class ProtobufFieldNode extends ProtobufNode {
    /**
     * The message node whose builder holds this field's value; edits go through that builder.
     */
    protected final ProtobufMessageNode message;
    protected final Descriptors.FieldDescriptor field;
    /**
     * Index into the repeated field, or -1 for a singular field. Every read and write branches on
     * its sign.
     */
    protected final int index;

    protected ProtobufFieldNode(ProtobufNode parent, String name, ProtobufMessageNode message, Descriptors.FieldDescriptor field, int index) {
        super(parent, name);
        this.message = message;
        this.field = field;
        this.index = index;
    }

    public ProtobufMessageNode getParentMessage() {
        return message;
    }

    public Descriptors.FieldDescriptor getField() {
        return field;
    }

    protected Object value() {
        return index >= 0 ? message.builder.getRepeatedField(field, index) : message.builder.getField(field);
    }

    public boolean isInsertable() {
        return field.isRepeated();
    }

    public boolean isDeletable() {
        return true;
    }

    /**
     * Only singular fields can be cleared. An element of a repeated field is removed with delete
     * instead.
     */
    public boolean isClearable() {
        return !field.isRepeated();
    }

    public boolean hasUnknownFields() {
        return false;
    }

    /** Moves the value to the field of the given name in the same message. */
    public void setKey(String name) {
        // An unknown name throws before anything is changed, so the message stays as it was.
        Descriptors.FieldDescriptor target = message.getDescriptor().findFieldByName(name);
        if (target == null) {
            throw new IllegalArgumentException("未知字段: " + name);
        }
        // Read before the source is cleared. Reading afterwards would return a default value or a
        // shifted element.
        Object value = value();
        if (index < 0) {
            message.builder.clearField(field);
        } else {
            // The other elements keep their order: copy them, drop the one at index, clear the
            // field and add them back. For example, [a, b, c] at index 1 becomes [a, c].
            List<Object> rest = new ArrayList<>((List<?>) message.builder.getField(field));
            rest.remove(index);
            message.builder.clearField(field);
            for (Object o : rest) {
                message.builder.addRepeatedField(field, o);
            }
        }
        // A repeated target gets the value appended; a singular target is overwritten.
        if (target.isRepeated()) {
            message.builder.addRepeatedField(target, value);
        } else {
            message.builder.setField(target, value);
        }
        message.changed();
    }

    @Override
    public String getTypeName() {
        return field.getType().name().toLowerCase();
    }
}
