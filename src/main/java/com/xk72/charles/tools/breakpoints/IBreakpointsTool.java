package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.tools.gui.CharlesGUITool;

/** The breakpoints tool as the menus, toolbar and tray see it: a switchable tool with settings. */
public interface IBreakpointsTool extends CharlesGUITool {
}
