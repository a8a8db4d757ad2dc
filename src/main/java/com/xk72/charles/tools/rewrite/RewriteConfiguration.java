/*
 * Rewrite settings read by RewriteFilter.update: the set list, walked in list order with inactive
 * sets skipped, and the debugging flag, which is copied into the tool's logging field.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewrite sets, and whether matches are logged (debugging).
 */
public class RewriteConfiguration extends Configuration {

    private static final long serialVersionUID = 1L;

    private boolean debugging;
    private List<RewriteSet> sets = new ArrayList<RewriteSet>();

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public List<RewriteSet> getSets() {
        return sets;
    }

    public void setSets(List<RewriteSet> sets) {
        this.sets = sets;
    }
}
