package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.AbstractEnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

/** Configuration of a mapping tool (Map Remote, Map Local): the on/off switch and the mappings. */
public abstract class MappingToolConfiguration<M extends SourceLocationMapping> extends AbstractEnabledToolConfiguration {
    private List<M> mappings = new ArrayList<>();

    @Override
    public void init() {
        super.init();
        // The list goes through orEmpty here, so a null list from stored settings does not reach
        // getMappings.
        mappings = orEmpty(mappings);
    }

    public List<M> getMappings() {
        return mappings;
    }

    public void setMappings(List<M> mappings) {
        this.mappings = mappings;
    }
}
