package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import java.util.ArrayList;

/** DNS Spoofing settings: a table of host name, address and enabled box, edited in place. */
class DNSSpoofingTool$MySettingsPanel extends EnabledToolSettingsPanel<DNSSpoofingTool$DNSSpoofingConfiguration> {
    private final DNSSpoofingTool tool;
    private final SpoofsModel model = new SpoofsModel();
    private final EditableTablePanel<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> table = new EditableTablePanel<>(model);

    DNSSpoofingTool$MySettingsPanel(DNSSpoofingTool tool, String name) {
        super(name, "将下列主机名解析为指定的地址.");
        this.tool = tool;
        setHelp("主机名可以使用通配符 * 和 ?, 例如 *.example.com. 地址可以是IP地址或另一个主机名.");
        // Column 1 holds the host name. Column 0 is the enabled box, held to 30 pixels wide below.
        table.setEditColumn(1);
        table.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
        table.addTo(this);
        pMode.applyTo(table);
    }

    @Override
    protected DNSSpoofingTool$DNSSpoofingConfiguration getConfiguration() {
        return (DNSSpoofingTool$DNSSpoofingConfiguration) tool.getConfiguration();
    }

    @Override
    protected DNSSpoofingTool$DNSSpoofingConfiguration newConfiguration() {
        return new DNSSpoofingTool$DNSSpoofingConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(DNSSpoofingTool$DNSSpoofingConfiguration config) {
        // A cell still being edited is committed first, so text typed into it is included in the
        // saved rows.
        TableUtils.stopEditing(table.getTable());
        // A new list is made, so later adds and removes in the table do not change the saved list.
        // The row objects themselves are shared with it.
        config.setSpoofs(new ArrayList<>(model.getRows()));
    }

    @Override
    protected void importConfiguration(DNSSpoofingTool$DNSSpoofingConfiguration config) {
        // Rows are copies because the table edits them in place. Editing the configuration's own
        // objects would change the tool's settings without a save.
        ArrayList<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> rows = new ArrayList<>();
        for (DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof spoof : config.getSpoofs()) {
            DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof copy = new DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof(spoof.getName(), spoof.getAddress());
            copy.setEnabled(spoof.isEnabled());
            rows.add(copy);
        }
        model.setRows(rows);
    }

    private static final class SpoofsModel extends AbstractRowsTableModel<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> {
        @Override
        public DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof newRow() {
            return new DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            // Column 0, the enabled box, has no header text.
            return column == 1 ? "主机名" : column == 2 ? "地址" : "";
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring Boolean makes the table render and edit column 0 as a check box.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof spoof = rows.get(row);
            return column == 0 ? (Object) spoof.isEnabled() : column == 1 ? spoof.getName() : spoof.getAddress();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof spoof = rows.get(row);
            if (column == 0) {
                spoof.setEnabled((Boolean) value);
            } else if (column == 1) {
                // Names and addresses are stored trimmed, so leading or trailing spaces typed into
                // a cell never reach the configuration.
                spoof.setName(((String) value).trim());
            } else {
                spoof.setAddress(((String) value).trim());
            }
            // Only the edited row is redrawn.
            fireTableRowsUpdated(row, row);
        }
    }
}
