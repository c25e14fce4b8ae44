package com.xk72.charles.tools;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

/**
 * A tool that acts on the traffic through a filter: while its configuration says it is on, the
 * filter is registered with the ProxyManager, which calls it on every exchange.
 */
public abstract class AbstractFilterTool extends SettingsPanelTool {
    /**
     * Created on the first switch-on and then reused, also after deactivation.
     */
    private CharlesToolFilter filter;
    private boolean registered;

    protected AbstractFilterTool(String name) {
        super(name);
    }

    protected abstract CharlesToolFilter createFilter();

    /** Whether the configuration asks for the filter to run. */
    protected boolean matchesConfiguration(EnabledToolConfiguration config) {
        return config != null && config.isToolEnabled();
    }

    @Override
    public synchronized void update() {
        Configuration config = getConfiguration();
        // A configuration that is not an EnabledToolConfiguration counts as off.
        boolean on = config instanceof EnabledToolConfiguration && matchesConfiguration((EnabledToolConfiguration) config);
        ProxyManager proxyManager = context.getProxyManager();
        if (on) {
            if (filter == null) {
                filter = createFilter();
            }
            filter.update(config);
            if (!registered) {
                proxyManager.addProxyListener(filter);
                registered = true;
                onActivated();
            }
        } else if (registered) {
            proxyManager.removeProxyListener(filter);
            registered = false;
            onDeactivated();
        }
    }
}
