/*
 * Settings dialog form for editing one breakpoint rule. setValue loads a rule into the location
 * panel, the scheme combo and the request and response check boxes. save writes the fields back
 * into that same rule object, so the caller's rule changes in place and getValue returns it.
 * preSave rejects a rule with neither box ticked before the superclass checks run.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class BreakpointsTool$MySettingsPanel$BreakpointFormPanel extends AbstractSettingsFormPanel<BreakpointsTool$BreakpointsConfiguration$Breakpoint> {

    final BreakpointsTool$MySettingsPanel owner;

    public BreakpointsTool$MySettingsPanel$BreakpointFormPanel(BreakpointsTool$MySettingsPanel settingsPanel, Component owner) {
        super("编辑断点", owner);

        this.owner = settingsPanel;
        setHelp(ctx.getBundle().getString("tools.Breakpoints.editor.help"));

		// The combo is editable and starts with a null entry, so the scheme can be left blank,
		// picked from the list or typed in. BreakpointsFilter treats a blank scheme as matching
		// any method.
		scheme = new JComboBox<>();
		scheme.setEditable(true);
		scheme.addItem(null);
		scheme.addItem("GET");
		scheme.addItem("POST");
		// scheme must be created first, because the SchemeLocationPanel constructor adds this
		// combo to its own panel.
		location = new SchemeLocationPanel(this, settingsPanel);
		add(location.getPanel());

        request = new JCheckBox("请求");
        response = new JCheckBox("响应");
        add(request, "span,split 2");
        add(response);

		String blurb;
		if ((blurb = ctx.getBundle().getString("tools.Breakpoints.editor.blurb")) != null && blurb.length() > 0) {
			add(FormUtils.createBlurb(blurb), "span,left,growx");
		}
    }

	@Override
	public void setValue(BreakpointsTool$BreakpointsConfiguration$Breakpoint rule) {
		// rule must not be null. It is kept here and later changed in place by save.
		value = rule;

        location.setLocation(value.getLocation());
        request.setSelected(value.isRequest());
        response.setSelected(value.isResponse());
        scheme.setSelectedItem(value.getScheme());
		}

	@Override
	public BreakpointsTool$BreakpointsConfiguration$Breakpoint getValue() {
		return value;
	}

	@Override
	public boolean preSave() throws SettingsException {
        if (!request.isSelected() && !response.isSelected())
			throw new SettingsException("请选择中断请求/响应或两者.");
		return super.preSave();
	}

	@Override
	public boolean save() {
		value.setLocation(location.getLocation());
		value.setRequest(request.isSelected());
		value.setResponse(response.isSelected());
		// A null selection stores a null scheme, which matches any method.
		value.setScheme((String) scheme.getSelectedItem());
		return true;
	}

	private final LocationPanel location;
	final JComboBox<String> scheme;
	private final JCheckBox request;
    private final JCheckBox response;
	private BreakpointsTool$BreakpointsConfiguration$Breakpoint value;
}
