package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class AdvancedFindDialog$6 extends AbstractAction {
    private final AdvancedFindDialog dialog;

    AdvancedFindDialog$6(AdvancedFindDialog dialog, String name, Icon icon, String description) {
        super(name, icon);
        this.dialog = dialog;
        putValue(SHORT_DESCRIPTION, description);
    }

    public void actionPerformed(ActionEvent e) {
        dialog.findPrevious();
    }
}
