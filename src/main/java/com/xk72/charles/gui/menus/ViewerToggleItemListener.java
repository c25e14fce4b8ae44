package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

/** The check mark of the viewer mappings item shows the saved state: a click opens the dialog and changes nothing. */
final class ViewerToggleItemListener implements ItemListener {
    private final JCheckBoxMenuItem item;
    private final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration;

    ViewerToggleItemListener(ViewMenu menu, JCheckBoxMenuItem item, TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {
        this.item = item;
        this.configuration = configuration;
    }

    public void itemStateChanged(ItemEvent e) {
        if (item.isSelected() != configuration.isToolEnabled()) {
            item.setSelected(configuration.isToolEnabled());
        }
    }
}
