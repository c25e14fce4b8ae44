package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.RewriteTool;

import java.util.ArrayList;
import java.util.List;

/** A named group of rewrite rules applied to the locations in its list (to every location when the list is empty). */
public class RewriteSet {
    private String name;
    private boolean active;
    private List<RewriteRule> rules = new ArrayList<>();
    private LocationPatternConfiguration hosts = new LocationPatternConfiguration();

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

    public List<RewriteRule> getRules() {
        // Never returns null; a list left null by XML is replaced.
        if (rules == null) {
            rules = new ArrayList<>();
        }
        return rules;
    }

    public void setRules(List<RewriteRule> rules) {
        this.rules = rules;
    }

    public LocationPatternConfiguration getHosts() {
        // Never returns null; a null pattern list is replaced with an empty one.
        if (hosts == null) {
            hosts = new LocationPatternConfiguration();
        }
        return hosts;
    }

    public void setHosts(LocationPatternConfiguration hosts) {
        this.hosts = hosts;
    }

    /** A copy whose rules and locations can be edited without touching this set. */
    public RewriteSet deepClone() {
        // Written through the copy's own fields, which start as empty lists.
        RewriteSet copy = new RewriteSet();
        copy.name = name;
        copy.active = active;
        for (RewriteRule rule : getRules()) {
            // Each rule is cloned, so the copy's list holds no rule object of this set.
            copy.rules.add(rule.clone());
        }
        for (RewriteTool pattern : getHosts().getLocationPatterns()) {
            // Rebuilt as a DefaultLocationMatch with the same location and enabled flag; no other
            // state of the pattern is carried over.
            DefaultLocationMatch match = new DefaultLocationMatch(pattern.getLocation());
            match.setEnabled(pattern.isEnabled());
            copy.hosts.addLocationPattern(match);
        }
        return copy;
    }

    @Override
    public String toString() {
        // The list of sets shows each set by this name.
        return name;
    }
}
