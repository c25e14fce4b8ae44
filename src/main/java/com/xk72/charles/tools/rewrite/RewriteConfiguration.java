package com.xk72.charles.tools.rewrite;

import com.xk72.charles.tools.lib.AbstractEnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class RewriteConfiguration extends AbstractEnabledToolConfiguration {
    /**
     * False by default: rewrites are not logged.
     */
    private boolean debugging;
    private List<RewriteSet> sets = new ArrayList<>();

    @Override
    public void init() {
        super.init();
        // XML without the sets element leaves the list null.
        sets = orEmpty(sets);
        // Each rule is initialised after loading, before any rewrite uses it.
        for (RewriteSet set : sets) {
            for (RewriteRule rule : set.getRules()) {
                rule.init();
            }
        }
    }

    /** Whether each rewrite is logged. */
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
