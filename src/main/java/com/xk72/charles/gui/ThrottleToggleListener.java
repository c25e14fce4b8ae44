/*
 * Mirrors the throttling state onto a toolbar button, selecting or clearing it and switching its
 * tooltip between stop and start throttling.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class ThrottleToggleListener implements PropertyChangeListener
{
    private AbstractButton button;
    private ToolBarBuilder owner;

    ThrottleToggleListener(final ToolBarBuilder owner, final AbstractButton button)
    {
        this.button = button;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event)
    {
        // There is no null check before booleanValue, so every event must carry a non-null
        // Boolean.
        final Boolean selected = (Boolean)event.getNewValue();
        this.button.setSelected(selected.booleanValue());
        this.button.setToolTipText(((selected.booleanValue()) ? "停止" : "开始") + " 节流");
    }
}
