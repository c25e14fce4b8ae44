package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.RowSourceOptions;

import java.awt.Component;

/** A new profile gets the next free "无标题" name, which is then edited in its cell. */
final class ProfilesTableBehavior implements RowSourceOptions<String> {
    ProfilesTableBehavior(ProfilesDialog dialog) {
    }

    @Override
    public String newRow(Component parent, EditableRowModel<String> model) {
        // Naming the new row is left entirely to the model.
        return model.newRow();
    }
}
