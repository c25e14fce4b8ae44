package com.xk72.charles.gui;

/** Something a toolbar toggle button switches. */
interface ToggleAction {
    /**
     * Called with the button's state after it changes.
     */
    void setSelected(boolean selected);
}
