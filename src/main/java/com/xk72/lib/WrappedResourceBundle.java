package com.xk72.lib;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/** A bundle that answers a missing key with the key itself (and a warning) instead of failing. */
public class WrappedResourceBundle extends ResourceBundle {
    private static final Logger LOG = Logger.getLogger(WrappedResourceBundle.class.getName());
    private final ResourceBundle bundle;

    public WrappedResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * getObject would throw MissingResourceException. Here a missing key is logged and shown as
     * its own text.
     */
    @Override
    protected Object handleGetObject(String key) {
        try {
            return bundle.getObject(key);
        } catch (MissingResourceException e) {
            LOG.warning("缺少资源: " + key);
            return key;
        }
    }

    @Override
    public Enumeration<String> getKeys() {
        return bundle.getKeys();
    }
}
