package com.xk72.charles.lib;

import com.xk72.net.RewriteTool;

/** An entry of a location list that can be switched off; new entries are on. */
public abstract class AbstractLocationMatch implements RewriteTool {
    /**
     * New entries start enabled.
     */
    private boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
