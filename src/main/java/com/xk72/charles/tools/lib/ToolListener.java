package com.xk72.charles.tools.lib;

import java.util.EventListener;

/** Told when a tool is switched on or off. */
public interface ToolListener extends EventListener {
    /**
     * SettingsPanelTool calls these after its active flag is set.
     */
    void toolActivated(CharlesTool tool);

    void toolDeactivated(CharlesTool tool);
}
