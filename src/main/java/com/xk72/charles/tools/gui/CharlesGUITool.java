package com.xk72.charles.tools.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.Action;
import javax.swing.KeyStroke;

/** A tool with a menu entry: an action, and for switchable tools an active state. */
public interface CharlesGUITool extends CharlesTool {
    /** Whether the menu shows the tool as a check box that follows its active state. */
    boolean isSupportsActivate();

    boolean isActive();

    /**
     * Only meaningful when isSupportsActivate() is true.
     */
    void activate(boolean activate);

    Action getAction();

    /**
     * May be null when the tool has no shortcut.
     */
    KeyStroke getAccelerator();

    /**
     * Listeners are told when the active state changes.
     */
    void addToolListener(ToolListener listener);

    void removeToolListener(ToolListener listener);
}
