package com.xk72.charles.gui.lib;

import javax.swing.JMenu;

/** A menu whose items the selected window may change; reset restores the default items. */
public abstract class SwitchingMenu extends JMenu {
    protected SwitchingMenu(String name) {
        super(name);
    }

    /**
     * Must put back the default items whatever the selected window added.
     */
    public abstract void reset();
}
