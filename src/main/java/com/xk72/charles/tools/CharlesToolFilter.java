package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyListener;

/** The proxy listener of a tool: ProxyManager calls the filters lowest order first. */
public interface CharlesToolFilter extends ProxyListener {
    /** Takes up the tool's configuration; called before the filter is added and on every change. */
    void update(Configuration configuration);

    /**
     * Lower values are called earlier.
     */
    int getOrder();
}
