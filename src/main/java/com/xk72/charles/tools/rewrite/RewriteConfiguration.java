package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class RewriteConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    private boolean toolEnabled;
    private boolean debugging;
    private List<RewriteSet> sets = new ArrayList<>();

    @Override
    public void init() {
        super.init();
        if (sets == null) {
            sets = new ArrayList<>();
        }
        for (RewriteSet set : sets) {
            for (RewriteRule rule : set.getRules()) {
                rule.init();
            }
        }
    }

    @Override
    public boolean isToolEnabled() {
        return toolEnabled;
    }

    @Override
    public void setToolEnabled(boolean toolEnabled) {
        this.toolEnabled = toolEnabled;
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
