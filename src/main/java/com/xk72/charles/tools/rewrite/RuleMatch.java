package com.xk72.charles.tools.rewrite;

import java.util.regex.Matcher;

/** Whether a rule's value matched, with the regex matcher when the match was by pattern. */
final class RuleMatch {
    /**
     * Shared answers for matches made without a pattern; matcher() is null for both.
     */
    static final RuleMatch MATCH = new RuleMatch(true, null);
    static final RuleMatch NO_MATCH = new RuleMatch(false, null);

    private final boolean matched;
    private final Matcher matcher;

    /**
     * A match by pattern always counts as matched.
     */
    RuleMatch(Matcher matcher) {
        this(true, matcher);
    }

    private RuleMatch(boolean matched, Matcher matcher) {
        this.matched = matched;
        this.matcher = matcher;
    }

    boolean matched() {
        return matched;
    }

    Matcher matcher() {
        return matcher;
    }
}
