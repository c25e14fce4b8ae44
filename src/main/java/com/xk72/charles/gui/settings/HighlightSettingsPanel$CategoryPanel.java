/*
 * Builds the form that edits one highlight category: its location, its list of conditions and its
 * highlight colour, which is picked from HighlightSettingsPanel.COLORS. The conditions are shown
 * in a nested editable table backed by tableModel, with a HighlightSettingsPanel$ConditionPanel
 * registered as the form for a row. setValue loads a category into the widgets, and save writes
 * the widgets back into that same object. So setValue has to run before save, and getValue returns
 * the object that was edited.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.util.CollectionUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Panel to edit a category
 */
class HighlightSettingsPanel$CategoryPanel extends AbstractSettingsFormPanel<CategoryConfiguration$Category> {

    /**
     * Category being edited; null until setValue, then changed in place by save.
     */
    private CategoryConfiguration$Category value;
    private final LocationPanel source;
    /**
     * The combo items are the Color objects themselves, so the selected item can be cast straight
     * back to Color in save.
     */
    private final JComboBox<Color> colorPicker = new JComboBox<>(HighlightSettingsPanel.COLORS);
    /**
     * Backs the conditions table; setValue fills it from the category and save reads its rows
     * back.
     */
    private final HighlightSettingsPanel$ConditionTableModel tableModel = new HighlightSettingsPanel$ConditionTableModel();

    public HighlightSettingsPanel$CategoryPanel(Component parent) {
        super("编辑类别", parent);

        setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));

        source = new LocationPanel("位置");

        add(source.getPanel());

        JPanel conditionsPanel = new JPanel(FormUtils.createFormLayout("ins " + UIUtils.getPanelInsets(), false, true));
        UIUtils.setTitledBorder(conditionsPanel, "条件");
        // Rows of tableModel are listed here, and a ConditionPanel owned by this panel is set as
        // the form for a row.
        EditableTablePanel conditionsEditor = new EditableTablePanel<>(tableModel, new CategoryEditorFactory(this));
        conditionsEditor.setFormPanel(new HighlightSettingsPanel$ConditionPanel(this));
        conditionsEditor.addTo(conditionsPanel);

        add(conditionsPanel);

        // color picker
        colorPicker.setRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                // Calling super first keeps the list's selection and focus handling. The
                // background is then replaced with the item's own colour, and a single space
                // replaces Color's toString text, so each cell shows only a colour swatch, even
                // when selected.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setBackground((Color) value);
                setText(" ");
                return this;
            }
        });
        JPanel colorPickerPanel = new JPanel(FormUtils.createLayout("ins " + UIUtils.getPanelInsets()));
        colorPickerPanel.add(colorPicker, "span, growx, pushx");
        UIUtils.setTitledBorder(colorPickerPanel, "突出显示颜色");
        add(colorPickerPanel);

        // The blurb section is added only when the bundle string is non-empty.
        String blurb = ctx.getBundle().getString("settings.highlight.editor.blurb");
        if (blurb != null && blurb.length() > 0) {
            JPanel blurbPanel = new JPanel(FormUtils.createPanelLayout());
            blurbPanel.add(FormUtils.createBlurb(blurb), "width 400lp!, left");
            add(blurbPanel);
        }
    }

    @Override
    public void setValue(CategoryConfiguration$Category Category) {
        value = Category;

        source.setLocation(value.getLocation());
        // The combo is not editable, so a colour that is not one of COLORS leaves the previous
        // selection in place.
        colorPicker.setSelectedItem(value.getColor());
        tableModel.setRows(CollectionUtils.copyOf(value.getConditions()));
    }

    @Override
    public CategoryConfiguration$Category getValue() {
        return value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    @Override
    public boolean save() {
        value.setLocation(source.getLocation());
        value.setColor((Color) colorPicker.getSelectedItem());
        value.setConditions(tableModel.getRows());
        return true;
    }
}
