package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/** A tool configuration with an on/off switch. */
public interface EnabledToolConfiguration extends Configuration {
    /**
     * Whether the tool is switched on, as set by its on/off box.
     */
    boolean isToolEnabled();

    void setToolEnabled(boolean toolEnabled);
}
