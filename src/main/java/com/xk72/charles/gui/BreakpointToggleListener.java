/*
 * Keeps a toolbar toggle button in step with a tool's state: activation presses the button and
 * sets a tooltip offering to disable breakpoints, while deactivation releases it and offers to
 * enable them.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.AbstractButton;

final class BreakpointToggleListener implements ToolListener
{
    private AbstractButton button;
    private ToolBarBuilder owner;

    BreakpointToggleListener(final ToolBarBuilder owner, final AbstractButton button)
    {
        this.button = button;
    }

    @Override
    public final void toolActivated(final CharlesTool tool)
    {
        // The tooltip names the opposite of the new state, so it always describes the next change.
        this.button.setSelected(true);
        this.button.setToolTipText("禁用断点");
    }

    @Override
    public final void toolDeactivated(final CharlesTool tool)
    {
        this.button.setSelected(false);
        this.button.setToolTipText("启用断点");
    }
}
