package com.xk72.charles.config;

import com.xk72.charles.lib.IPRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Client addresses allowed to use the proxy, and whether refused clients are reported.
 */
public class AccessControlConfiguration {
    private boolean warn = true;
    // Empty by default: this machine (loopback) is let in without a row.
    private List<IPRange> ipRanges = new ArrayList<IPRange>();

    public boolean isWarn() {
        return warn;
    }

    public void setWarn(boolean warn) {
        this.warn = warn;
    }

    public List<IPRange> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(List<IPRange> ipRanges) {
        this.ipRanges = ipRanges;
    }
}
