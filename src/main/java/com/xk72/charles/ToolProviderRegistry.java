/*
 * Finds tool providers with ServiceLoader and returns those that load as a new list. A provider
 * whose lookup fails is logged at WARNING and skipped, so one broken entry does not stop the
 * others.
 */
package com.xk72.charles;

import com.xk72.charles.tools.CharlesToolProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tool providers found on the class path (META-INF/services/com.xk72.charles.tools.CharlesToolProvider).
 */
final class ToolProviderRegistry {
    private static final Logger logger = Logger.getLogger(ToolProviderRegistry.class.getName());

    private ToolProviderRegistry() {
    }

    /** Every provider that loads; one that fails is logged and skipped. */
    static List<CharlesToolProvider> load() {
        List<CharlesToolProvider> providers = new ArrayList<CharlesToolProvider>();
        // ServiceLoader's iterator is lazy: each provider is located and instantiated only as
        // hasNext and next advance.
        java.util.Iterator<CharlesToolProvider> it = ServiceLoader.load(CharlesToolProvider.class).iterator();
        while (true) {
            try {
                // hasNext sits inside the try because locating the next entry can itself throw
                // ServiceConfigurationError.
                if (!it.hasNext())
                    break;
                providers.add(it.next());
            } catch (ServiceConfigurationError e) {
                logger.log(Level.WARNING, "无法加载工具提供程序: " + e, e);
            }
        }
        // Empty when no provider is declared or none loads.
        return providers;
    }
}
