package com.xk72.charles.tools.rewrite;

import java.util.ArrayList;
import java.util.List;

/** A set with an applier per active rule. */
final class RewriteFilter$ActiveSet {
    final RewriteSet set;
    final List<RewriteRuleApplier> appliers = new ArrayList<RewriteRuleApplier>();
    final List<RewriteRule> rules = new ArrayList<RewriteRule>();

    RewriteFilter$ActiveSet(RewriteSet set) {
        this.set = set;
    }
}
