package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.ArrayList;

import javax.swing.JCheckBox;

/**
 * The viewer mappings page: the enable switch and the table of location to view-as types.
 */
public class TransactionViewerContentTypeManager$SettingsPanel extends SettingsPanel {
    private final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration;
    private final TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel model;
    private final JCheckBox enabled = new JCheckBox("启用查看器映射");

    public TransactionViewerContentTypeManager$SettingsPanel() {
        super(TransactionViewerContentTypeManager.getDefaultName());
        configuration = TransactionViewerContentTypeManager.getMappingConfiguration();
        model = new TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel(this);
        // The table edits a copy of the list, so the saved mappings change only when save runs.
        model.setRows(new ArrayList<>(configuration.getMappings()));
        enabled.setSelected(configuration.isToolEnabled());
        add(enabled);
        String blurb = CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.editor.blurb");
        // The blurb is shown only when the bundle holds non-empty text.
        if (blurb != null && !blurb.isEmpty()) {
            add(FormUtils.createBlurb(blurb));
        }
        EditableTablePanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> table = new EditableTablePanel<>(model);
        table.setOwner(this);
        table.setFormPanel(new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(this));
        table.addTo(this);
    }

    /**
     * The page is its own panel.
     */
    public SettingsPanel getPanel() {
        return this;
    }

    @Override
    public boolean save() {
        // A fresh copy is stored so later table edits do not reach the saved list.
        configuration.setMappings(new ArrayList<>(model.getRows()));
        // Mappings are stored before the switch, so anyone reacting to toolEnabled already sees
        // the new list.
        configuration.setToolEnabled(enabled.isSelected());
        return true;
    }
}
