/*
 * Builds the Edit menu: cut, copy and paste, select all, then find, find next and find previous,
 * and a preferences item when the macOS integration is not available. Cut, copy and paste use
 * TransferHandler's actions wrapped in EditMenu$PermanentFocusAction when that class can be
 * loaded, and fall back to DefaultEditorKit's text actions otherwise. Each of these three gets its
 * display name set on the action itself. The find actions come from the frame's action
 * switchboard. Every accelerator uses the platform menu shortcut mask, which is Ctrl on Windows
 * and Linux and Command on macOS.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSProvider;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultEditorKit;

public class EditMenu extends JMenu {
    /**
     * Probes for the class by name; any Throwable, including linkage errors, counts as
     * unavailable.
     */
    private static boolean isTransferHandlerAvailable() {
        try {
            Class.forName("javax.swing.TransferHandler");
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    public EditMenu(String title, CharlesFrame frame) {
        super(title);

        boolean transferActionsAvailable = isTransferHandlerAvailable();

        Action action;
        if (transferActionsAvailable) {
            action = new EditMenu$PermanentFocusAction(TransferHandler.getCutAction());
        } else {
            action = new DefaultEditorKit.CutAction();
        }
        action.putValue(Action.NAME, "剪切");
        JMenuItem cutMenutItem = add(action);
        cutMenutItem.setMnemonic('u');
        cutMenutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        if (transferActionsAvailable) {
            action = new EditMenu$PermanentFocusAction(TransferHandler.getCopyAction());
        } else {
            action = new DefaultEditorKit.CopyAction();
        }
        action.putValue(Action.NAME, "复制");
        JMenuItem copyMenutItem = add(action);
        copyMenutItem.setMnemonic('c');
        copyMenutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        if (transferActionsAvailable) {
            action = new EditMenu$PermanentFocusAction(TransferHandler.getPasteAction());
        } else {
            action = new DefaultEditorKit.PasteAction();
        }
        action.putValue(Action.NAME, "粘贴");
        JMenuItem pasteMenutItem = add(action);
        pasteMenutItem.setMnemonic('p');
        pasteMenutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        // Select all is looked up by name in a fresh DefaultEditorKit, and its label is set on the
        // menu item rather than on the action, so the action's NAME stays as the editor kit
        // defines it.
        JMenuItem selectMenutItem = add(findDefaultAction(DefaultEditorKit.selectAllAction));
        selectMenutItem.setText("选择所有");
        selectMenutItem.setMnemonic('s');
        selectMenutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        addSeparator();
        JMenuItem findMenuItem = add(frame.getActionSwitchboard().findAction);
        findMenuItem.setMnemonic('f');
        findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        JMenuItem searchNextMenuItem = add(frame.getActionSwitchboard().findNextAction);
        // Find next and find previous share the G key; find previous differs only by the added
        // Shift modifier.
        searchNextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        JMenuItem searchPrevMenuItem = add(frame.getActionSwitchboard().findPreviousAction);
        searchPrevMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        // Preferences is added to this menu only when the macOS integration is unavailable.
        if (!MacOSProvider.isMacOSAvailable()) {
            addSeparator();

            JMenuItem preferencesItem = add(frame.preferencesAction);
            preferencesItem.setMnemonic('p');
            preferencesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        }
    }

    /**
     * Scans a new DefaultEditorKit's action list for the action whose NAME equals the given name,
     * and returns null when none matches.
     */
    private static Action findDefaultAction(String name) {
        DefaultEditorKit textEditor = new DefaultEditorKit();
        Action[] actions = textEditor.getActions();
        for (Action action : actions) {
            if (action.getValue(Action.NAME).equals(name)) {
                return action;
            }
        }

        return null;
    }
}
