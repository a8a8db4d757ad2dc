/*
 * Bean for descriptor caching: caching is on by default, and the heuristic time to live defaults
 * to 3600000 ms, that is 60 × 60 × 1000, one hour.
 */
package com.xk72.charles.config;

public class ProtobufConfiguration {
    private boolean cacheDescriptors = true;
    /** Heuristic time to live of cached descriptors, in milliseconds. */
    private long heuristicTTL = 3600000L;

    public boolean isCacheDescriptors() {
        return cacheDescriptors;
    }

    public void setCacheDescriptors(boolean cacheDescriptors) {
        this.cacheDescriptors = cacheDescriptors;
    }

    public long getHeuristicTTL() {
        return heuristicTTL;
    }

    public void setHeuristicTTL(long heuristicTTL) {
        this.heuristicTTL = heuristicTTL;
    }
}
