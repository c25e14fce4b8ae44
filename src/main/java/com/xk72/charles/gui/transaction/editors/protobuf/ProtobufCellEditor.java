package com.xk72.charles.gui.transaction.editors.protobuf;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/** Edits a field's name or value as text, on a double click. */
final class ProtobufCellEditor extends DefaultCellEditor {
    ProtobufCellEditor() {
        super(new JTextField());
        setClickCountToStart(2);
    }
}
