package com.xk72.charles.gui.lib;

/**
 * The main frame's menu actions and menus by key; the selected window points them at itself.
 */
public interface MenuActionSource {
    /**
     * Keys include "save", "saveas" and "close", which SavableJPanel points at its own actions.
     */
    NamedAction getAction(String key);

    SwitchingMenu getMenu(String key);

    /** Whether the panel is the frame's selected window. */
    boolean isActiveFrame(SavableJPanel frame);

    /** Detaches every action from its window and resets the menus. */
    void resetAll();
}
