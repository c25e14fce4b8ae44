package com.xk72.charles.tools;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** The filter's swf-to-page map: it keeps the most recent entries only, so it cannot grow without end. */
final class RefererEnhancementTool$RefererEnhancementFilter$1 extends LinkedHashMap<String, URL> {
    private static final int MAX_ENTRIES = 1000;

    RefererEnhancementTool$RefererEnhancementFilter$1(SwfRefererFilter filter) {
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
        return size() > MAX_ENTRIES;
    }
}
