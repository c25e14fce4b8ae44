/*
 * Holds named tool sub-configurations in a map, which XStream reads and writes under the "tools"
 * element. init cascades to every non-null entry. setConfig replaces an entry and notifies
 * listeners. createConfig adds an entry without notifying anyone and rejects keys that already
 * exist.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.Map;

@XStreamAlias("tools")
public class ToolConfiguration extends AbstractConfiguration {
    
    private Map<String,Configuration> configs = new HashMap<>();

    public ToolConfiguration() {
    }

    @Override
    public void init() {
        super.init();
        for (Configuration config : configs.values()) {
            if (config != null)
                config.init();
        }
    }

    public Configuration getConfig(String key) {
        return configs.get(key);
    }

    /**
     * Fires the change with null as the old value, even when it replaces an existing entry.
     */
    public void setConfig(String key, Configuration value) {
        configs.put(key, value);
        if (propertyChangeSupport != null)
            propertyChangeSupport.firePropertyChange(key, null, value);
    }

    public void createConfig(String key, Configuration value) {
        // put runs before the duplicate check, so the exception is thrown after the new value has
        // already replaced the old one.
        Configuration existingConfig = configs.put(key, value);
        if (existingConfig != null)
            throw new IllegalStateException("\u5de5\u5177\u914d\u7f6e\u5df2\u5b58\u5728.");
    }

    /**
     * Returns the live map; changes made through it bypass property-change events.
     */
    public Map<String,Configuration> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String,Configuration> configs) {
        this.configs = configs;
    }
    
}
