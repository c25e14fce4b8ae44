/*
 * Menu tool that reuses the main frame's compose-new action and binds it to the platform menu
 * shortcut plus Shift and M; it keeps no action or state of its own.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeNewTool extends ActionOnlyCharlesTool {

   public ComposeNewTool() {
      super("撰写新请求…");
   }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().composeNewAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
    }
}
