package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.RowSourceOptions;

import java.awt.Component;

/** New conditions of a highlight rule start empty and are filled in the condition form. */
final class CategoryEditorFactory implements RowSourceOptions<CategoryConfiguration$CategoryCondition> {
    /**
     * The panel is not kept.
     */
    CategoryEditorFactory(HighlightSettingsPanel$CategoryPanel panel) {
    }

    @Override
    public CategoryConfiguration$CategoryCondition newRow(Component parent, EditableRowModel<CategoryConfiguration$CategoryCondition> model) {
        // No form is shown here: the parent component is not used and the empty row comes from the
        // model.
        return model.newRow();
    }
}
