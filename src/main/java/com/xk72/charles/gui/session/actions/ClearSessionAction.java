/*
 * Clears transactions after an optional confirmation dialog. When the user-interface configuration
 * asks for a prompt, it shows a warning dialog naming getTitle() and proceeds only on the first
 * option. Otherwise it calls clear() directly. Subclasses supply the title and the clearing
 * itself.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class ClearSessionAction extends AbstractAction
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        boolean ok = true;
        if (CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isPromptToClearSession())
        {
            Object[] options = { "清除", "取消" };
            Window ownerWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            int n = ExtendedJOptionPane.showOptionDialog(ownerWindow,
                    "您确定要清除来自以下位置的所有事务 \"" + getTitle() + "\"?",
                    "清除会话",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0], new ClearSessionPromptCallback(this));
            // showOptionDialog returns the chosen option's index; "清除" is index 0, equal to
            // YES_OPTION, while "取消" (1) or any other result cancels.
            ok = n == JOptionPane.YES_OPTION;
        }

        if (!ok)
            return;

        clear();
    }

    /**
     * Does the actual clearing; called only after confirmation or when no prompt is configured.
     */
    protected abstract void clear();

    protected abstract String getTitle();
}
