/*
 * Changes a menu item's label as the watched component is hidden or shown, so the item offers to
 * show Charles while hidden and to hide it while visible.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class MenuLabelVisibilityAdapter extends ComponentAdapter
{
    private MenuItem item;

    MenuLabelVisibilityAdapter(final MenuItem item)
    {
        this.item = item;
    }

    @Override
    public final void componentHidden(final ComponentEvent event)
    {
        this.item.setLabel("显示 Charles");
    }

    @Override
    public final void componentShown(final ComponentEvent event)
    {
        this.item.setLabel("隐藏 Charles");
    }
}
