package com.xk72.charles.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the configuration sections. The change support is made on the first listener, so objects
 * read from XML (which skips constructors and transient fields) still work.
 */
public abstract class AbstractConfiguration implements Configuration {
    /**
     * Transient, so it is never saved and is null after loading. Adding a listener goes through
     * support(), which creates it.
     */
    protected transient PropertyChangeSupport propertyChangeSupport;

    @Override
    public void init() {
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        support().addPropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        support().addPropertyChangeListener(name, listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        // Removal never creates the support. If no listener was ever added, there is nothing to
        // remove.
        if (propertyChangeSupport != null) {
            propertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    public synchronized void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        if (propertyChangeSupport != null) {
            propertyChangeSupport.removePropertyChangeListener(name, listener);
        }
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        // Events before the first listener is added are dropped, not queued.
        if (propertyChangeSupport != null) {
            propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
        }
    }

    /**
     * Lazily made on first use. The only callers are the synchronized add methods, so two threads
     * cannot each create one.
     */
    private PropertyChangeSupport support() {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return propertyChangeSupport;
    }
}
