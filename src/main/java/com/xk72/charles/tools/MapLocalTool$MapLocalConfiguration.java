package com.xk72.charles.tools;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapLocalTool$MapLocalConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    private boolean toolEnabled;
    private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = new ArrayList<>();

    @Override
    public void init() {
        super.init();
        if (mappings == null) {
            mappings = new ArrayList<>();
        }
    }

    @Override
    public boolean isToolEnabled() {
        return toolEnabled;
    }

    @Override
    public void setToolEnabled(boolean toolEnabled) {
        this.toolEnabled = toolEnabled;
    }

    public List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings) {
        this.mappings = mappings;
    }
}
