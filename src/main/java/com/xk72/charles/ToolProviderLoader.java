package com.xk72.charles;

import com.xk72.charles.tools.CharlesToolProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Finds extra tools offered by jars on the class path (META-INF/services). */
final class ToolProviderLoader {
    private static final Logger LOG = Logger.getLogger(ToolProviderLoader.class.getName());

    private ToolProviderLoader() {
    }

    static List<CharlesToolProvider> loadProviders() {
        List<CharlesToolProvider> providers = new ArrayList<>();
        Iterator<CharlesToolProvider> iterator = ServiceLoader.load(CharlesToolProvider.class).iterator();
        while (true) {
            // Both hasNext and next can throw for a broken provider entry. Catching the error and
            // continuing skips that entry, so one bad jar doesn't stop the others from loading.
            try {
                if (!iterator.hasNext()) {
                    break;
                }
                providers.add(iterator.next());
            } catch (ServiceConfigurationError e) {
                LOG.log(Level.WARNING, "无法加载工具提供者: " + e.getMessage(), e);
            }
        }
        return providers;
    }
}
