/*
 * Shows a one-item popup on the log text. It offers to turn debug logging on when the startup
 * configuration has no logging level, and to turn it off when it has one.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.JPopupMenu;

final class LogPopupListener extends MouseAdapter {

    final StartupConfiguration configuration;
    private LogFrame logFrame;

    LogPopupListener(LogFrame logFrame, StartupConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Both press and release are checked because which one is the popup trigger depends on the
     * platform.
     */
    public final void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    private void showPopup(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        Level logLevel = configuration.getLoggingLevel();
        if (logLevel == null) {
            menu.add(new EnableDebugLogAction(this, "启用调试日志记录"));
        } else {
            menu.add(new DisableDebugLogAction(this, "禁用调试日志记录"));
        }
        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }
}
