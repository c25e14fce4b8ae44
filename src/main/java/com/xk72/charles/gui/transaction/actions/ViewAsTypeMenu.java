/*
 * Builds the View Request As or View Response As submenu, with one check box per viewer content
 * type. Each check box is wired to an action for the same transaction source and mode. A menu
 * listener receives the items array, which is indexed by type ordinal. isTypeSelected reports
 * whether the stored config for a mode names a given type.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ViewAsTypeMenu extends JMenu {

    public static JMenuItem requestMenu(TransactionSource source) {
        return new ViewAsTypeMenu(source, 1, "查看请求为");
    }

    public static JMenuItem responseMenu(TransactionSource source) {
        // Mode 2 lacks bit 1, so every check against that bit treats this menu as the response
        // side.
        return new ViewAsTypeMenu(source, 2, "查看响应为");
    }

    private ViewAsTypeMenu(TransactionSource source, int mode, String title) {
        super(title);
        JCheckBoxMenuItem items[] = new JCheckBoxMenuItem[TransactionViewer$ViewerContentType.values().length];
        TransactionViewer$ViewerContentType types[];
        int length = (types = TransactionViewer$ViewerContentType.values()).length;
        for (int index = 0; index < length; index++) {
            TransactionViewer$ViewerContentType type = types[index];
            JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem();
            // Protobuf gets ViewAsTypeAction, which opens an options dialog; every other type uses
            // the simple action.
            if (type == TransactionViewer$ViewerContentType.PROTOBUF) {
                checkBoxMenuItem.setAction(new ViewAsTypeAction(source, mode, type));
            } else {
                checkBoxMenuItem.setAction(new SimpleViewAsTypeAction(source, mode, type));
            }
            // Indexed by ordinal so an item can be found from its type.
            items[type.ordinal()] = checkBoxMenuItem;
            add(checkBoxMenuItem);
        }
        addMenuListener(new ViewAsTypeMenuListener(this, items, source, mode));
    }

    /**
     * False when the source has no transaction or no config is stored for the mode; true only when
     * the stored config's type is the given type.
     */
    static boolean isTypeSelected(TransactionSource source, int mode, TransactionViewer$ViewerContentType type) {
        Transaction transaction = source.getTransaction();
        if (transaction == null) {
            return false;
        }
        TransactionViewerContentTypeManager$ViewerContentTypeConfig config;
        if ((mode & 1) != 0) {
            config = (TransactionViewerContentTypeManager$ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
        } else {
            config = (TransactionViewerContentTypeManager$ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
        }
        if (config != null && config.getType() == type) {
            return true;
        }
        return false;
    }
}
