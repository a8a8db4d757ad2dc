package com.xk72.charles.tools.rewrite;

import java.util.regex.Matcher;

/**
 * The outcome of matching a rule's value: whether it matched and, for a regex, the matcher.
 */
final class RuleMatch {

    static final RuleMatch MATCH = new RuleMatch(true, null);
    static final RuleMatch NO_MATCH = new RuleMatch(false, null);

    private final boolean match;
    private final Matcher matcher;

    private RuleMatch(boolean match, Matcher matcher) {
        this.match = match;
        this.matcher = matcher;
    }

    RuleMatch(Matcher matcher) {
        this(true, matcher);
    }

    boolean isMatch() {
        return match;
    }

    Matcher matcher() {
        return matcher;
    }
}
