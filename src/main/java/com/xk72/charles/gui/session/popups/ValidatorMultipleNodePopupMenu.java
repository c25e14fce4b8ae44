package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

/** The popup on several validation results. */
public class ValidatorMultipleNodePopupMenu extends AbstractModelNodePopupMenu {
    public ValidatorMultipleNodePopupMenu(ModelNode[] nodes, NavigatorContext<?> navigator) {
        // No focus manager or find dialog is passed, and prepare adds nothing that uses them.
        super(nodes, navigator, null, null);
    }

    protected void prepare(MouseEvent event) {
        addClear();
        addClearOthers();
        addReorder();
    }

    protected Location toLocation() {
        // No single location stands for several results.
        return null;
    }
}
