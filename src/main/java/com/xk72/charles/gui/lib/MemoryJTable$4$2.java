package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel$ColumnType;

/** Header menu: add a column showing a request or response header. */
final class MemoryJTable$4$2 extends AbstractAction {
    private final ColumnHeaderMenuListener menu;
    private final ExtensibleSessionSequenceTableModel model;

    MemoryJTable$4$2(ColumnHeaderMenuListener menu, String name, ExtensibleSessionSequenceTableModel model) {
        super(name);
        this.menu = menu;
        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JComboBox<ExtensibleSessionSequenceTableModel$ColumnType> type = new JComboBox<>(ExtensibleSessionSequenceTableModel$ColumnType.values());
        JTextField header = new JTextField(20);
        JPanel panel = new JPanel(FormUtils.createLayout());
        panel.add(new JLabel("类型:"));
        panel.add(type);
        panel.add(new JLabel("标头:"));
        panel.add(header);
        int result = JOptionPane.showConfirmDialog(menu.table, panel, (String) getValue(NAME), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION && !header.getText().trim().isEmpty()) {
            model.addCustomColumn((ExtensibleSessionSequenceTableModel$ColumnType) type.getSelectedItem(), header.getText().trim());
        }
    }
}
