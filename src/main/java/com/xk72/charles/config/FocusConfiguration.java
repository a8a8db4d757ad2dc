/*
 * Bean for the focus host list; the getter returns the live list and the setter stores the list
 * given.
 */
package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the session views focus on.
 */
public class FocusConfiguration {
    private List<String> hosts = new ArrayList<String>();

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
