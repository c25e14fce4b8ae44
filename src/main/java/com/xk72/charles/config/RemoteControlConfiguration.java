package com.xk72.charles.config;

/** Whether the proxy answers the control page on its control host. */
public class RemoteControlConfiguration extends AbstractConfiguration {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Unlike most plain setters, this one notifies listeners, passing the old and new value.
     */
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }
}
