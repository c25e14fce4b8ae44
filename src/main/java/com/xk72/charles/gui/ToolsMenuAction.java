package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

/** The toolbar's Tools button: the tools as a menu below the button. */
final class ToolsMenuAction extends AbstractAction {
    private final CharlesContext context;

    ToolsMenuAction(ToolBarBuilder builder, CharlesContext context) {
        super("工具");
        this.context = context;
    }

    /**
     * Rebuilt on each click, so it reflects the current tool list.
     */
    public void actionPerformed(ActionEvent e) {
        JPopupMenu menu = new JPopupMenu();
        for (CharlesTool tool : context.getUserTools()) {
            // A null entry in the tool list marks a separator.
            if (tool == null) {
                menu.addSeparator();
            } else if (tool instanceof CharlesGUITool) {
                CharlesGUITool gui = (CharlesGUITool) tool;
                // Tools that can be activated show as check boxes; the rest run their action.
                if (gui.isSupportsActivate()) {
                    menu.add(new ToolCheckBoxMenuItem(gui, false));
                } else {
                    menu.add(gui.getAction());
                }
            }
        }
        Component button = (Component) e.getSource();
        // Opens just below the button.
        menu.show(button, 0, button.getHeight());
    }
}
