package com.xk72.lib;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Wraps a bundle so that a missing key reads as an empty text instead of throwing.
 */
public class ResourceBundleWrapper extends ResourceBundle {
    private static final Logger logger = Logger.getLogger(ResourceBundleWrapper.class.getName());
    private final ResourceBundle bundle;

    public ResourceBundleWrapper(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected Object handleGetObject(String key) {
        if (bundle.containsKey(key))
            return bundle.getObject(key);
        logger.fine("缺少资源: " + key);
        return "";
    }

    @Override
    public Enumeration<String> getKeys() {
        return bundle.getKeys();
    }
}
