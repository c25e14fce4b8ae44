package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

/** The popup on one validation result. */
public class ValidatorTransactionPopupMenu extends AbstractModelNodePopupMenu {
    public ValidatorTransactionPopupMenu(ValidatorTransaction transaction, NavigatorContext<?> navigator) {
        super(transaction, navigator, null, null);
    }

    protected void prepare(MouseEvent event) {
        // nodes[0] is the one result this menu was built for.
        add(new CopyURLAction(nodes[0]));
        addSeparator();
        addClear();
        addClearOthers();
    }

    protected Location toLocation() {
        return nodes[0].toLocation();
    }
}
