package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

/** The allowed locations and what is done to any other request: 0 drops the connection, 1 answers 403. */
public class WhitelistTool$WhitelistConfiguration extends SelectedHostsToolConfiguration {
    /**
     * The default 0 drops connections to locations not on the list.
     */
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
