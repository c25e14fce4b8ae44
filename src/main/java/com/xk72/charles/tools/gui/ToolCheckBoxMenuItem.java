package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Menu entry of a switchable tool: it runs the tool's action (its settings, or a toggle) and its
 * tick always shows whether the tool is active.
 */
public class ToolCheckBoxMenuItem extends JCheckBoxMenuItem implements ToolListener {
    private final CharlesGUITool tool;

    public ToolCheckBoxMenuItem(CharlesGUITool tool, boolean withAccelerator) {
        super(tool.getAction());
        this.tool = tool;
        // With a null accelerator no shortcut is set.
        if (withAccelerator && tool.getAccelerator() != null) {
            setAccelerator(tool.getAccelerator());
        }
        // Starts with the tool's current state.
        setSelected(tool.isActive());
        // a click ticks the box at once; put it back to the tool's real state
        addActionListener(e -> setSelected(this.tool.isActive()));
        tool.addToolListener(this);
    }

    @Override
    public void toolActivated(CharlesTool tool) {
        // The tool may switch state off the event thread; the item is changed only on it.
        UIUtils.runOnEventThread(() -> setSelected(true));
    }

    @Override
    public void toolDeactivated(CharlesTool tool) {
        UIUtils.runOnEventThread(() -> setSelected(false));
    }
}
