/*
 * Mirrors the SSL proxying state onto a toolbar button, selecting or clearing it and switching its
 * tooltip between stop and start SSL proxying.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class SslProxyToggleListener implements PropertyChangeListener
{
    private AbstractButton button;
    private ToolBarBuilder owner;

    SslProxyToggleListener(final ToolBarBuilder owner, final AbstractButton button)
    {
        this.button = button;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event)
    {
        // The new value must be a non-null Boolean, because unboxing null here throws.
        final boolean selected = (Boolean)event.getNewValue();
        this.button.setSelected(selected);
        this.button.setToolTipText(((selected) ? "停止" : "开始") + " SSL 代理");
    }
}
