package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufMessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * An edit of the protobuf tree editor's messages: the message builder is changed, the message
 * written into its owners and the tree shown again.
 */
abstract class ProtobufEditAction extends AbstractAction {
    final ProtobufNode node;
    private final Component table;

    ProtobufEditAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
        this(menu.getInvoker(), name, node);
    }

    ProtobufEditAction(Component table, String name, ProtobufNode node) {
        super(name);
        this.table = table;
        this.node = node;
    }

    abstract void edit();

    public void actionPerformed(ActionEvent e) {
        try {
            edit();
        } catch (RuntimeException ex) {
            CharlesContext.getInstance().error((String) getValue(NAME), ex.getMessage());
        }
        refresh(table);
    }

    static void refresh(Component table) {
        if (table instanceof JTreeTable) {
            JTreeTable treeTable = (JTreeTable) table;
            ((AbstractTreeTableModel) treeTable.getTreeTableModel()).reload();
            TreePathUtils.expand(treeTable.getTree(), true, 3);
        }
    }

    private static void done(ProtobufMessageNode message) {
        message.changed();
        message.rebuild();
    }

    /** A new element for a field: zero, empty or the first enum value, or an empty message. */
    static Object newValue(Message.Builder builder, Descriptors.FieldDescriptor field) {
        switch (field.getJavaType()) {
            case INT: return 0;
            case LONG: return 0L;
            case FLOAT: return 0f;
            case DOUBLE: return 0d;
            case BOOLEAN: return false;
            case STRING: return "";
            case BYTE_STRING: return ByteString.EMPTY;
            case ENUM: return field.getEnumType().getValues().get(0);
            default: return builder.newBuilderForField(field).build();
        }
    }

    /** Inserts a new element at the index of a repeated field. */
    static void insert(ProtobufMessageNode message, Descriptors.FieldDescriptor field, int index) {
        Message.Builder builder = message.getBuilder();
        List<Object> values = new ArrayList<>((List<?>) builder.getField(field));
        values.add(Math.max(0, Math.min(index, values.size())), newValue(builder, field));
        builder.clearField(field);
        for (Object value : values) {
            builder.addRepeatedField(field, value);
        }
        done(message);
    }

    /** Removes the element at the index of a repeated field, or the whole field for index -1. */
    static void delete(ProtobufMessageNode message, Descriptors.FieldDescriptor field, int index) {
        Message.Builder builder = message.getBuilder();
        if (index < 0 || !field.isRepeated()) {
            builder.clearField(field);
        } else {
            List<Object> values = new ArrayList<>((List<?>) builder.getField(field));
            values.remove(index);
            builder.clearField(field);
            for (Object value : values) {
                builder.addRepeatedField(field, value);
            }
        }
        done(message);
    }

    /** Deletes a field node: its element of a repeated field, or the field. */
    static void delete(ProtobufFieldNode field) {
        int index = field.getParent() == field.getParentMessage() ? -1 : field.getIndex();
        delete(field.getParentMessage(), field.getField(), index);
    }

    static void clearUnknownFields(ProtobufMessageNode message) {
        message.getBuilder().setUnknownFields(UnknownFieldSet.getDefaultInstance());
        done(message);
    }

    static void clearMessage(ProtobufMessageNode message) {
        message.getBuilder().clear();
        done(message);
    }

    /** Sets a field the message does not hold yet, chosen by name. */
    static void addEntry(ProtobufMessageNode message, Component parent) {
        Message.Builder builder = message.getBuilder();
        List<String> names = new ArrayList<>();
        for (Descriptors.FieldDescriptor f : message.getDescriptor().getFields()) {
            if (f.isRepeated() || !builder.hasField(f)) {
                names.add(f.getName());
            }
        }
        if (names.isEmpty()) {
            throw new IllegalStateException("该消息的所有字段都已设置.");
        }
        Object name = JOptionPane.showInputDialog(parent, "字段:", "添加条目", JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
        if (name != null) {
            Descriptors.FieldDescriptor field = message.getDescriptor().findFieldByName((String) name);
            if (field.isRepeated()) {
                builder.addRepeatedField(field, newValue(builder, field));
            } else {
                builder.setField(field, newValue(builder, field));
            }
            done(message);
        }
    }

    Component table() {
        return table;
    }
}
