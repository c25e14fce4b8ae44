package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * JOptionPane dialogs that may carry a "don't show again" box: when the caller passes a callback,
 * the box is shown and the callback is told when the user ticks it and does not cancel.
 */
public final class ExtendedJOptionPane {
    /**
     * Called at most once per dialog, only after the box was ticked.
     */
    public interface DontShowAgain {
        void dontShowAgain();
    }

    private ExtendedJOptionPane() {
    }

    public static void showMessage(Component parent, Object message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    public static void showMessage(Component parent, Object message, String title, int messageType, DontShowAgain callback) {
        // With no callback there is no box, and the message goes to JOptionPane unchanged.
        JCheckBox box = callback != null ? new JCheckBox("不再显示") : null;
        JOptionPane.showMessageDialog(parent, withBox(message, box), title, messageType);
        // A plain message dialog has no cancel, so a ticked box always counts here, even when the
        // dialog is closed.
        if (box != null && box.isSelected()) {
            callback.dontShowAgain();
        }
    }

    public static int showConfirm(Component parent, Object message, String title, int messageType, int optionType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }

    public static void showException(Component parent, Throwable t, String title, int messageType) {
        // Some exceptions carry no message; the simple class name, e.g. "EOFException", is shown
        // instead.
        String text = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        JOptionPane.showMessageDialog(parent, text, title, messageType);
    }

    /** As JOptionPane.showOptionDialog; the callback (may be null) adds the "don't show again" box. */
    public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
                                       Icon icon, Object[] options, Object initialValue, DontShowAgain callback) {
        JCheckBox box = callback != null ? new JCheckBox("不再显示") : null;
        int result = JOptionPane.showOptionDialog(parent, withBox(message, box), title, optionType, messageType, icon, options, initialValue);
        // only a real choice (not cancel or closing the dialog) counts
        boolean cancelled = result == JOptionPane.CLOSED_OPTION
                || (options != null && options.length > 1 && result == options.length - 1)
                || (options == null && result == JOptionPane.CANCEL_OPTION);
        if (box != null && box.isSelected() && !cancelled) {
            callback.dontShowAgain();
        }
        return result;
    }

    private static Object withBox(Object message, JCheckBox box) {
        // JOptionPane lays out an Object[] message as stacked rows, so the box appears below the
        // message.
        return box == null ? message : new Object[]{message, box};
    }
}
