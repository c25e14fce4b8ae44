package com.xk72.charles.tools.lib;

/** A tool loaded at startup (init.properties or a tool provider); update() applies its settings. */
public interface CharlesTool {
    /** Called once after construction. */
    void init();

    /** Called after start and whenever the tool's settings change. */
    void update();

    /** The tool's name; its settings are kept under it in the tool configuration. */
    String getName();
}
