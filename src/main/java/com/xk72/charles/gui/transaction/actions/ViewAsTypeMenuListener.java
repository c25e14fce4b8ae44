package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** Ticks the type the current transaction is viewed as, each time the menu opens. */
final class ViewAsTypeMenuListener implements MenuListener {
    private final ViewAsTypeMenu menu;
    private final JCheckBoxMenuItem[] items;
    private final TransactionSource source;
    private final int mode;

    /**
     * `items` is indexed by type ordinal, so it must hold one item for every type.
     */
    ViewAsTypeMenuListener(ViewAsTypeMenu menu, JCheckBoxMenuItem[] items, TransactionSource source, int mode) {
        this.menu = menu;
        this.items = items;
        this.source = source;
        this.mode = mode;
    }

    /**
     * State is read afresh on each opening because the shown transaction can change between
     * openings. With no transaction, every item is disabled.
     */
    public void menuSelected(MenuEvent e) {
        boolean enabled = source.getTransaction() != null;
        for (TransactionViewer$ViewerContentType type : TransactionViewer$ViewerContentType.values()) {
            items[type.ordinal()].setEnabled(enabled);
            items[type.ordinal()].setSelected(ViewAsTypeMenu.isTypeSelected(source, mode, type));
        }
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }
}
