package com.xk72.charles.tools;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DNSSpoofingTool$DNSSpoofingConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    private boolean toolEnabled;
    private List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> spoofs = new ArrayList<>();

    @Override
    public void init() {
        super.init();
        // an empty list is read back from XML as null
        if (spoofs == null) {
            spoofs = new ArrayList<>();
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

    public List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> getSpoofs() {
        return spoofs;
    }

    public void setSpoofs(List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> spoofs) {
        this.spoofs = spoofs;
    }
}
