/*
 * Switches a menu item's label between hide and show wording from the app menu's hide and show
 * callbacks.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;

import com.xk72.charles.macos.MacAppMenuListener;

final class MacMenuLabelToggle implements MacAppMenuListener
{
    private MenuItem item;

    MacMenuLabelToggle(final MenuItem item)
    {
        this.item = item;
    }

    @Override
    public final void hideApp()
    {
        item.setLabel("隐藏 Charles");
    }

    @Override
    public final void showApp()
    {
        item.setLabel("显示 Charles");
    }
}
