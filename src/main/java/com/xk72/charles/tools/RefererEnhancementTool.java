package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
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
        // Uses the plain selected-hosts configuration; this tool adds no settings of its own.
        return SelectedHostsToolConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new SwfRefererFilter(this);
    }

    /** The filter's swf-to-page map: it keeps the most recent entries only, so it cannot grow without end. */
    static final class SwfPageUrlMap extends LinkedHashMap<String, URL> {
        /**
         * When a put makes 1001 entries, the oldest inserted entry is removed, keeping 1000.
         */
        private static final int MAX_ENTRIES = 1000;

        /**
         * The filter argument is not kept.
         */
        SwfPageUrlMap(SwfRefererFilter filter) {
        }

        // proxy threads share the map
        @Override
        public synchronized URL get(Object key) {
            return super.get(key);
        }

        @Override
        public synchronized URL put(String key, URL value) {
            return super.put(key, value);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, URL> eldest) {
            // Runs inside put, so it already holds the map's lock.
            return size() > MAX_ENTRIES;
        }
    }
}
