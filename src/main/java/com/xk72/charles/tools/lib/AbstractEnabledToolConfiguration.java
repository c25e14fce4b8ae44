package com.xk72.charles.tools.lib;

import com.xk72.charles.config.AbstractConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A tool configuration with an on/off switch, usually beside a list of entries. Each subclass keeps
 * its list in its own field, as XStream names the XML element after the field.
 */
public abstract class AbstractEnabledToolConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    /**
     * False by default, so a new configuration leaves the tool off.
     */
    private boolean toolEnabled;

    @Override
    public boolean isToolEnabled() {
        return toolEnabled;
    }

    @Override
    public void setToolEnabled(boolean toolEnabled) {
        this.toolEnabled = toolEnabled;
    }

    /** The list, or a new empty one where XML without the element left the field null. */
    protected static <T> List<T> orEmpty(List<T> list) {
        // Callers always get a non-null, mutable list.
        return list != null ? list : new ArrayList<>();
    }
}
