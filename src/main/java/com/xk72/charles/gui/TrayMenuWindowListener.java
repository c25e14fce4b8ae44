/*
 * Keeps the tray menu's Show/Hide item in step with minimising: restoring the window offers the
 * hide label, and minimising it offers the show label.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class TrayMenuWindowListener extends WindowAdapter {
    private MenuItem menuItem;

    TrayMenuWindowListener(final MenuItem menuItem) {
        super();
        this.menuItem = menuItem;
    }
    
    public final void windowDeiconified(final WindowEvent windowEvent) {
        menuItem.setLabel("隐藏 Charles");
    }
    
    public final void windowIconified(final WindowEvent windowEvent) {
        menuItem.setLabel("显示 Charles");
    }
}
