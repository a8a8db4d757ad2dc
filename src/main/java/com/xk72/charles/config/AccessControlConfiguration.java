package com.xk72.charles.config;

import com.xk72.charles.lib.IPRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client addresses allowed to use the proxy, and whether refused clients are reported.
 */
public class AccessControlConfiguration {
    private boolean warn = true;
    // A new configuration lets this machine in (loopback).
    private List<IPRange> ipRanges = new ArrayList<IPRange>(Arrays.asList(new IPRange("127.0.0.0/8"), new IPRange("::1/128")));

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
