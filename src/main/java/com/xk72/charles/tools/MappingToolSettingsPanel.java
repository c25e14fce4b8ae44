package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import java.util.ArrayList;
import java.util.List;

/** Settings of a mapping tool: the on/off box and the mappings, each edited in the tool's form. */
abstract class MappingToolSettingsPanel<M extends SourceLocationMapping> extends EnabledToolSettingsPanel<MappingToolConfiguration<M>> {
    private final AbstractMappingTool<M> tool;
    /**
     * Set by addTable and null until then, so populate and importConfiguration rely on addTable
     * having run.
     */
    private AbstractRowsTableModel<M> model;

    MappingToolSettingsPanel(AbstractMappingTool<M> tool, String name, String blurb, String helpKey) {
        super(name, blurb);
        this.tool = tool;
        setHelp(ctx.getBundle().getString(helpKey));
    }

    /** Adds the table of mappings; the subclass calls it once its model exists. */
    protected final void addTable(AbstractRowsTableModel<M> model) {
        this.model = model;
        EditableTablePanel<M> table = new EditableTablePanel<>(model);
        // The form panel is created with this panel as its parent.
        table.setFormPanel(tool.createFormPanel(this));
        table.setOwner(this);
        table.addTo(this);
        pMode.applyTo(table);
    }

    @Override
    protected MappingToolConfiguration<M> getConfiguration() {
        return tool.getMappingConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(MappingToolConfiguration<M> config) {
        // A new list, so the configuration and the table do not share one row list. The rows are
        // the clones made on import.
        config.setMappings(new ArrayList<>(model.getRows()));
    }

    /** The form edits rows in place, so the table holds copies until saved. */
    @Override
    @SuppressWarnings("unchecked")
    protected void importConfiguration(MappingToolConfiguration<M> config) {
        List<M> rows = new ArrayList<>();
        for (M m : config.getMappings()) {
            // The unchecked cast relies on each mapping class overriding clone to return its own
            // type, as both mapping classes here do.
            rows.add((M) m.clone());
        }
        model.setRows(rows);
    }
}
