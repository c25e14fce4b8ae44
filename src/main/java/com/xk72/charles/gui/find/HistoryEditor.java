package com.xk72.charles.gui.find;

import javax.swing.plaf.basic.BasicComboBoxEditor;

/** Edits the search text; a history entry shows as its text alone. */
final class HistoryEditor extends BasicComboBoxEditor {
    private final AdvancedFindDialog dialog;

    HistoryEditor(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void setItem(Object item) {
        super.setItem(item instanceof HistoryItem ? ((HistoryItem) item).getText() : item);
    }
}
