package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.SelectionListener;

/**
 * A view panel of a frame other than a session (breakpoints, validator) that shows one value at
 * a time: setValue shows it when the panel accepts it.
 */
public abstract class AbstractFramePanel implements ViewPanel {
    protected final SelectionListener selectionListener;
    private Object currentValue;

    protected AbstractFramePanel(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public abstract boolean accepts(Object value);

    protected abstract void addMenuItems(ViewMenu viewMenu);

    protected abstract void displayTransaction(Object value);

    public void setValue(Object value) {
        if (value != null && !accepts(value)) {
            return;
        }
        currentValue = value;
        if (value != null) {
            displayTransaction(value);
        }
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void reset() {
        currentValue = null;
    }

    /** Whether the edits shown are acceptable. */
    public boolean isValid() {
        return true;
    }

    /** Writes the edits shown back into the current value. */
    public void saveChanges() {
    }

    @Override
    public void switchActions(MenuActionSource actionSource) {
        SwitchingMenu menu = actionSource.getMenu("view");
        if (menu instanceof ViewMenu) {
            addMenuItems((ViewMenu) menu);
        }
    }
}
