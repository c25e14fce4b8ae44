/*
 * Extends the editable table panel's add and remove button column with Move up and Move down
 * buttons, which act on the table's selection. Both override and static entry points share one
 * builder.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

public final class UpDownTablePanel<T> extends EditableTablePanel<T> {
    public UpDownTablePanel(EditableRowModel<T> model) {
        super(model);
    }

    public UpDownTablePanel(EditableRowModel<T> model, RowSourceOptions rowSourceOptions) {
        super(model, rowSourceOptions);
    }

    @Override
    protected final JPanel createButtonPanel() {
        return createTablePanel(this.table, this.panelHelp, this.buttonWidth);
    }

    public static JPanel createPanel(JTable table, int buttonWidth) {
        return createTablePanel(table, null, buttonWidth);
    }

    private static <T> JPanel createTablePanel(JTable table, PanelHelp<T> panelHelp, int buttonWidth) {
        JPanel panel = createAddRemovePanel(table, panelHelp, buttonWidth);
        JButton upButton = new JButton("上移");
        JButton downButton = new JButton("下移");
        // Both buttons start disabled; the selection and enabled-property listeners below receive
        // the table and both buttons.
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        panel.add(upButton, "wmin button");
        panel.add(downButton, "wmin button");
        upButton.addActionListener(new MoveSelectionUpListener(table));
        downButton.addActionListener(new MoveSelectionDownListener(table));
        table.getSelectionModel().addListSelectionListener(new SelectionButtonsListener(table, upButton, downButton));
        table.addPropertyChangeListener("enabled", new EnabledStateListener(table, upButton, downButton));
        return panel;
    }
}
