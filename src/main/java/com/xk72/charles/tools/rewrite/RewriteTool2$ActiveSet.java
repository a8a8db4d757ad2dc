package com.xk72.charles.tools.rewrite;

import java.util.ArrayList;
import java.util.List;

/** A set with an applier per active rule. */
final class RewriteTool2$ActiveSet {
    final RewriteSet set;
    final List<RewriteRuleApplier> appliers = new ArrayList<RewriteRuleApplier>();
    final List<RewriteRule> rules = new ArrayList<RewriteRule>();

    RewriteTool2$ActiveSet(RewriteSet set) {
        this.set = set;
    }
}
