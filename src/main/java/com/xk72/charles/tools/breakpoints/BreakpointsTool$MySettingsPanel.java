package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import java.util.ArrayList;
import java.util.List;

/** Breakpoints settings: the on/off box and the breakpoints, each edited in the breakpoint form. */
class BreakpointsTool$MySettingsPanel extends EnabledToolSettingsPanel<BreakpointsTool$BreakpointsConfiguration> {
    private final BreakpointsTool tool;
    private final BreakpointsTool$MySettingsPanel$BreakpointsTableModel model = new BreakpointsTool$MySettingsPanel$BreakpointsTableModel(this);

    BreakpointsTool$MySettingsPanel(BreakpointsTool tool, String name) {
        super(name, ctxBlurb());
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.Breakpoints.help"));
        EditableTablePanel<BreakpointsTool$BreakpointsConfiguration$Breakpoint> table = new EditableTablePanel<>(model);
        table.setFormPanel(new BreakpointsTool$MySettingsPanel$BreakpointFormPanel(this, this));
        table.setOwner(this);
        table.addTo(this);
        pMode.applyTo(table);
    }

    /**
     * Static, as no instance member can be used before super() returns.
     */
    private static String ctxBlurb() {
        return com.xk72.charles.CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.blurb");
    }

    @Override
    protected BreakpointsTool$BreakpointsConfiguration getConfiguration() {
        // The cast holds because getConfiguration replaces a configuration of any other class with
        // a new one.
        return (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
    }

    @Override
    protected BreakpointsTool$BreakpointsConfiguration newConfiguration() {
        return new BreakpointsTool$BreakpointsConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        // The saved configuration takes effect only when the tool updates.
        tool.update();
    }

    @Override
    protected void populate(BreakpointsTool$BreakpointsConfiguration config) {
        // Only the list is copied here; the saved configuration holds the table's row objects.
        config.setBreakpoints(new ArrayList<>(model.getRows()));
    }

    /** The form edits rows in place, so the table holds copies until saved. */
    @Override
    protected void importConfiguration(BreakpointsTool$BreakpointsConfiguration config) {
        List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> rows = new ArrayList<>();
        for (BreakpointsTool$BreakpointsConfiguration$Breakpoint b : config.getBreakpoints()) {
            rows.add(b.clone());
        }
        model.setRows(rows);
    }
}
