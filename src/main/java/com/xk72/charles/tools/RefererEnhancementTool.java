package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.util.logging.Logger;

/**
 * SWF referer: adds the page's URL as Referer to requests for Flash movies the page named, for
 * clients that send none. Switched on and off from the menu; it has no other settings.
 */
public class RefererEnhancementTool extends AbstractFilterTool {
    static final Logger logger = Logger.getLogger("com.xk72.charles.tools.RefererEnhancementTool");

    public RefererEnhancementTool() {
        super("SWF Referer");
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return SelectedHostsToolConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new SwfRefererFilter(this);
    }
}
