package com.xk72.charles.tools.lib;

import com.xk72.charles.tools.gui.CharlesGUITool;

/** A tool that is only a menu action: it has no settings and is never active. */
public abstract class ActionOnlyCharlesTool implements CharlesGUITool {
    private final String name;

    protected ActionOnlyCharlesTool(String name) {
        this.name = name;
    }

    @Override
    public void init() {
    }

    @Override
    public void update() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSupportsActivate() {
        // The menu shows a plain item, not a check box.
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void activate(boolean activate) {
    }

    @Override
    public void addToolListener(ToolListener listener) {
    }

    @Override
    public void removeToolListener(ToolListener listener) {
    }
}
