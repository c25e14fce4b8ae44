/*
 * Builds the registry settings page: a table of registered protobuf descriptors inside an editable
 * table panel. Its add and remove actions go through the registry table model, which changes the
 * registry at once, so save has nothing to write and returns true.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.PanelHelp;

import javax.swing.table.TableRowSorter;

public class ProtobufSettingsPanel$RegistryPanel extends SettingsPanel {
    public ProtobufSettingsPanel$RegistryPanel() {
        super("注册表");

        setHelp(ctx.getBundle().getString("settings.protobuf.help"));

        ProtobufSettingsPanel$RegistryPanel$RegistryTableModel tm = new ProtobufSettingsPanel$RegistryPanel$RegistryTableModel(this);

        EditableTablePanel editablePanel = new EditableTablePanel<>(tm, new RegistryPanelActions(this), new TableRowSorter<ProtobufSettingsPanel$RegistryPanel$RegistryTableModel>(tm));
        editablePanel.setDescription(ctx.getBundle().getString("settings.protobuf.blurb"));
        editablePanel.setHelp((PanelHelp) null);
        editablePanel.setOwner(this);
        editablePanel.addTo(this);
    }

    public boolean save() {
        return true;
    }
}
