package com.xk72.net;

/**
 * A mapping whose source location LocationMatcher matches requests against.
 */
public interface LocationMapping {

    Location getSourceLocation();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
