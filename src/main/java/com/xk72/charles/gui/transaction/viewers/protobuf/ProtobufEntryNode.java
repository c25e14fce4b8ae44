package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;

/** A field holding a scalar: number, string, bytes, bool or enum. */
public class ProtobufEntryNode extends ProtobufFieldNode {

    ProtobufEntryNode(ProtobufNode parent, String name, ProtobufMessageNode message, Descriptors.FieldDescriptor field, int index) {
        super(parent, name, message, field, index);
    }

    public boolean isRepeated() {
        return field.isRepeated();
    }

    @Override
    public String getValueText() {
        Object v = value();
        if (v instanceof ByteString) {
            // Bytes show as UTF-8 text, matching how setValue stores text.
            return ((ByteString) v).toStringUtf8();
        }
        if (v instanceof Descriptors.EnumValueDescriptor) {
            return ((Descriptors.EnumValueDescriptor) v).getName();
        }
        return String.valueOf(v);
    }

    /** Sets the value from its text, read as the field's type. */
    public void setValue(String text) {
        Object v;
        switch (field.getJavaType()) {
            // Numbers and booleans ignore surrounding spaces. Bad number text throws before the
            // builder is touched. Boolean gives true only for "true" in any case.
            case INT: v = Integer.parseInt(text.trim()); break;
            case LONG: v = Long.parseLong(text.trim()); break;
            case FLOAT: v = Float.parseFloat(text.trim()); break;
            case DOUBLE: v = Double.parseDouble(text.trim()); break;
            case BOOLEAN: v = Boolean.parseBoolean(text.trim()); break;
            // Bytes and strings keep the text as typed, spaces included.
            case BYTE_STRING: v = ByteString.copyFromUtf8(text); break;
            case ENUM:
                v = field.getEnumType().findValueByName(text.trim());
                if (v == null) {
                    throw new IllegalArgumentException("未知的枚举值: " + text);
                }
                break;
            default: v = text;
        }
        // An index of 0 or more sets one item of a repeated field; a negative index sets the whole
        // field.
        if (index >= 0) {
            message.builder.setRepeatedField(field, index, v);
        } else {
            message.builder.setField(field, v);
        }
        // Reached only after the builder was set, so text that fails to parse notifies nothing.
        message.changed();
    }
}
