/*
 * Tool entry point for breakpoints. It takes its name from a resource bundle, creates a
 * BreakpointsFilter as its proxy filter, and offers a settings panel over
 * BreakpointsTool$BreakpointsConfiguration. The location methods change that configuration, and
 * only when it reports a change do they call update and save the config. showFrame lets the
 * filter's proxy threads reach the UI by queueing an AddBreakpointTask on the Swing event thread.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class BreakpointsTool extends AbstractFilterTool implements LocationSelectingTool, IBreakpointsTool {

	public BreakpointsTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.name"));
	}

	private String getBlurb() {
		return context.getBundle().getString("tools.Breakpoints.blurb");
	}

	private String getHelp() {
		return context.getBundle().getString("tools.Breakpoints.help");
	}

	@Override
	protected final CharlesToolFilter createFilter() {
		return new BreakpointsFilter(this);
	}

    @Override
    public SettingsPanel getSettingsPanel() {
        return new BreakpointsTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public String getSettingsPanelActionName() {
		return "断点设置…";
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return BreakpointsTool$BreakpointsConfiguration.class;
    }

	@Override
	public KeyStroke getAccelerator() {
		// The platform menu shortcut key plus Shift plus K.
		return KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK);
	}

    @Override
    public boolean selectLocation(Location location) {
    	if (((BreakpointsTool$BreakpointsConfiguration) getConfiguration()).selectLocation(location)) {
    		// If the configuration returns false, both update and the config save are skipped.
    		update();
    		context.saveConfig();
    		return true;
    	}
    	return false;
    }
    @Override
    public boolean deselectLocation(Location location) {
    	if (((BreakpointsTool$BreakpointsConfiguration) getConfiguration()).deselectLocation(location)) {
    		update();
    		context.saveConfig();
    		return true;
    	}
    	return false;
    }
    @Override
    public boolean isSelectedLocation(Location location) {
    	// True when any configured breakpoint rule matches the location.
    	return LocationMatcher.matches(location, ((BreakpointsTool$BreakpointsConfiguration) getConfiguration()).getBreakpoints());
    }


    BreakpointsFrame frame;

	/**
	 * synchronized on the tool, so proxy threads hand over their breakpoints one at a time, each
	 * as an AddBreakpointTask for the event thread.
	 */
	final synchronized void showFrame(Breakpoint breakpoint) {
		UIUtils.runOnEventThread(new AddBreakpointTask(this, breakpoint));
	}

}
