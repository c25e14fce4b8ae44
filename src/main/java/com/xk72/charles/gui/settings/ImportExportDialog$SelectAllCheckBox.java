package com.xk72.charles.gui.settings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/** Ticks or clears every enabled section box; it is ticked while they all are. */
class ImportExportDialog$SelectAllCheckBox extends JCheckBox {
    final List<ImportExportDialog$OptionCheckBox> children = new ArrayList<>();
    /**
     * setSelected fires item listeners both ways; the flag stops a change from bouncing between
     * this box and its children.
     */
    private boolean updating;

    ImportExportDialog$SelectAllCheckBox(String text, boolean selected) {
        super(text, selected);
        addItemListener(e -> {
            if (!updating) {
                updating = true;
                for (ImportExportDialog$OptionCheckBox child : children) {
                    // Disabled boxes keep their state.
                    if (child.isEnabled()) {
                        child.setSelected(isSelected());
                    }
                }
                updating = false;
            }
        });
    }

    void register(ImportExportDialog$OptionCheckBox child) {
        children.add(child);
        child.addItemListener(e -> {
            if (!updating) {
                updating = true;
                boolean all = true;
                for (ImportExportDialog$OptionCheckBox c : children) {
                    // Disabled boxes count as ticked; with no children the box is ticked.
                    all &= !c.isEnabled() || c.isSelected();
                }
                setSelected(all);
                updating = false;
            }
        });
    }

    List<ImportExportDialog$OptionCheckBox> getChildren() {
        return children;
    }
}
