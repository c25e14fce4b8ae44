package com.xk72.charles.gui.frames;

/** A window of the main frame that shows the application's state rather than a session. */
public interface ToolFrame {
}
