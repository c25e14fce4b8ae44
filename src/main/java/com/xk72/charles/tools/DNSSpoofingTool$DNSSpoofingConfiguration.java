package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.AbstractEnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * DNS Spoofing settings: the on/off switch and the list of spoofs, in the order the table shows
 * them.
 */
public class DNSSpoofingTool$DNSSpoofingConfiguration extends AbstractEnabledToolConfiguration {
    private List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> spoofs = new ArrayList<>();

    @Override
    public void init() {
        super.init();
        // The list goes through orEmpty here, so a null list from stored settings does not reach
        // getSpoofs.
        spoofs = orEmpty(spoofs);
    }

    public List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> getSpoofs() {
        return spoofs;
    }

    public void setSpoofs(List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> spoofs) {
        this.spoofs = spoofs;
    }
}
