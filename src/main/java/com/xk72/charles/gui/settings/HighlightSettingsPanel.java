package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.gui.lib.EditableTablePanel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** Highlight rules: transactions at a location that meet the conditions are shown in a colour. */
public class HighlightSettingsPanel extends AbstractImportExportSettingsPanel<CategoryConfiguration> {
    static final Color[] COLORS = {
            new Color(0xffd0d0), new Color(0xffe4c0), new Color(0xfff8b0), new Color(0xd4f4c4),
            new Color(0xc8ecf8), new Color(0xd0d8ff), new Color(0xecd4f8), new Color(0xe0e0e0),
    };

    private final HighlightSettingsPanel$CategoryTableModel tableModel = new HighlightSettingsPanel$CategoryTableModel();

    public HighlightSettingsPanel() {
        // Before super() no instance field can be used, so the context is fetched directly here;
        // ctx serves from the next line on.
        super(CharlesContext.getInstance().getBundle().getString("settings.highlight.name"));
        setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));
        EditableTablePanel<CategoryConfiguration$Category> table = new EditableTablePanel<>(tableModel);
        table.setFormPanel(new HighlightSettingsPanel$CategoryPanel(this));
        table.setOwner(this);
        table.setDescription("按顺序应用规则; 第一个匹配的规则决定事务的突出显示颜色.");
        table.addTo(this);
    }

    @Override
    protected CategoryConfiguration getConfiguration() {
        return ctx.getConfiguration().getCategoryConfiguration();
    }

    @Override
    protected CategoryConfiguration newConfiguration() {
        return new CategoryConfiguration();
    }

    @Override
    protected void getPanelConfiguration(CategoryConfiguration configuration) {
        // The table's rows become the categories as they stand, and row order is rule order.
        configuration.setCategories(tableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(CategoryConfiguration configuration) {
        // the form edits rules in place: it works on copies until the dialog is saved
        List<CategoryConfiguration$Category> copies = new ArrayList<>();
        // Every field is copied by hand: a field later added to a category or condition must be
        // copied here too, or saving the dialog drops it.
        for (CategoryConfiguration$Category category : configuration.getCategories()) {
            CategoryConfiguration$Category copy = new CategoryConfiguration$Category();
            copy.setColor(category.getColor());
            copy.setLocation(category.getLocation());
            List<CategoryConfiguration$CategoryCondition> conditions = new ArrayList<>();
            for (CategoryConfiguration$CategoryCondition c : category.getConditions()) {
                CategoryConfiguration$CategoryCondition d = new CategoryConfiguration$CategoryCondition();
                d.setType(c.getType());
                d.setName(c.getName());
                d.setValue(c.getValue());
                d.setRegex(c.isRegex());
                d.setCaseSensitive(c.isCaseSensitive());
                d.setMatchWholeValue(c.isMatchWholeValue());
                d.setNegate(c.isNegate());
                conditions.add(d);
            }
            copy.setConditions(conditions);
            copies.add(copy);
        }
        // The table holds only the copies; the loaded configuration is not changed by editing.
        tableModel.setRows(copies);
    }
}
