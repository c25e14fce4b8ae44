package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.RowSourceOptions;

import java.awt.Component;
import java.io.File;

/** A descriptor file to add, chosen by the registry model's file chooser. */
final class RegistryPanelActions implements RowSourceOptions<File> {
    RegistryPanelActions(ProtobufSettingsPanel$RegistryPanel panel) {
    }

    @Override
    public File newRow(Component parent, EditableRowModel<File> model) {
        // The row comes from the model's own file chooser and is passed back unchanged.
        return model.newRow();
    }
}
