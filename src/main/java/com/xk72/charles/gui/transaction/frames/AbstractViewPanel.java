package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.lib.UIUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * A view panel made of tabs; the View menu gets one item per tab (Ctrl/Cmd-1, -2, ...).
 */
abstract class AbstractViewPanel implements ViewPanel {
    protected final JTabbedPane tabbedPane = new JTabbedPane();

    AbstractViewPanel() {
        UIUtils.applyStyle(tabbedPane);
    }

    @Override
    public Component getComponent() {
        return tabbedPane;
    }

    @Override
    public void switchActions(MenuActionSource actionSource) {
        SwitchingMenu menu = actionSource.getMenu("view");
        if (menu == null) {
            return;
        }
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            final int index = i;
            JMenuItem item = menu.add(new AbstractAction(tabbedPane.getTitleAt(i)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    tabbedPane.setSelectedIndex(index);
                }
            });
            if (i < 9) {
                item.setAccelerator(KeyStroke.getKeyStroke('1' + i, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            }
        }
    }
}
