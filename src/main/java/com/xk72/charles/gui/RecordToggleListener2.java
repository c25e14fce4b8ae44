/*
 * Mirrors the recording state onto a toolbar button: any non-null new value counts as recording,
 * which selects the button with a stop tooltip, while null deselects it with a start tooltip.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class RecordToggleListener2 implements PropertyChangeListener
{
    private AbstractButton button;
    private ToolBarBuilder owner;

    RecordToggleListener2(final ToolBarBuilder owner, final AbstractButton button)
    {
        this.button = button;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event)
    {
        final boolean selected = event.getNewValue() != null;
        this.button.setSelected(selected);
        this.button.setToolTipText(((selected) ? "停止" : "开始") + " 记录");
    }
}
