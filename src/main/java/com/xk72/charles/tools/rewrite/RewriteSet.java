/*
 * RewriteFilter uses a set only while it is active. Its host patterns then decide once per
 * exchange whether the set applies, and its rules run in list order.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of rules applied to the requests of its hosts while the set is active.
 */
public class RewriteSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * New sets start active, as new rules do. RewriteFilter.update drops an inactive set whole,
     * whatever the state of its rules.
     */
    private boolean active = true;
    private LocationPatternConfiguration hosts = new LocationPatternConfiguration();
    private List<RewriteRule> rules = new ArrayList<RewriteRule>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public LocationPatternConfiguration getHosts() {
        return hosts;
    }

    public void setHosts(LocationPatternConfiguration hosts) {
        this.hosts = hosts;
    }

    public List<RewriteRule> getRules() {
        return rules;
    }

    public void setRules(List<RewriteRule> rules) {
        this.rules = rules;
    }
}
