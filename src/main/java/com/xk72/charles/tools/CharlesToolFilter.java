package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;

/**
 * The proxy filter of a tool. It is registered with the proxy while the tool is enabled and is
 * given the tool's configuration on every change. Filters run in getOrder() order, low first.
 */
public interface CharlesToolFilter {

    void update(Configuration configuration);

    int getOrder();
}
