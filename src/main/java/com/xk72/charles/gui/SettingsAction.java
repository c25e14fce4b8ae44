package com.xk72.charles.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

/** The toolbar's Settings button: the main settings dialogs as a menu below the button. */
final class SettingsAction extends AbstractAction {
    private final CharlesFrame frame;

    SettingsAction(ToolBarBuilder builder, CharlesFrame frame) {
        super("设置");
        this.frame = frame;
    }

    /**
     * The menu is built fresh on every click.
     */
    public void actionPerformed(ActionEvent e) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(frame.proxySettingsAction);
        menu.add(frame.recordingSettingsAction);
        menu.add(frame.sslSettingsAction);
        menu.add(frame.accessControlSettingsAction);
        menu.add(frame.externalProxySettingsAction);
        menu.addSeparator();
        menu.add(frame.preferencesAction);
        // The event source must be a Component.
        Component button = (Component) e.getSource();
        // At x 0 and y the button's height, the menu opens just below the button.
        menu.show(button, 0, button.getHeight());
    }
}
