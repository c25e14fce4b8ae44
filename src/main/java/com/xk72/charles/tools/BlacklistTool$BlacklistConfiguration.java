package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

/** The blocked locations and what is done to a blocked request: 0 drops the connection, 1 answers 403. */
public class BlacklistTool$BlacklistConfiguration extends SelectedHostsToolConfiguration {
    /**
     * Defaults to 0, so a new configuration drops connections. Other values are not checked here.
     */
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
