package com.xk72.charles.tools;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapTool$MapConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    private boolean toolEnabled;
    private List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<>();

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

    public List<MapTool$MapConfiguration$MapMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MapTool$MapConfiguration$MapMapping> mappings) {
        this.mappings = mappings;
    }
}
