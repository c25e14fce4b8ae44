/*
 * Menu tool that exposes the main frame's compose action under the platform menu shortcut plus M,
 * the same key as compose-new but without Shift.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeTool extends ActionOnlyCharlesTool {

   public ComposeTool() {
      super("撰写");
   }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().composeAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    }
}
