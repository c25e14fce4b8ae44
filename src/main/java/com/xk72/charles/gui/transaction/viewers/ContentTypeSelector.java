package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Picks a viewer content type (or none) for a mapping; protobuf adds its message options.
 */
final class ContentTypeSelector {
    /**
     * The first item stands for no mapping, and getType returns null while it is selected.
     */
    private static final String NONE = "无";
    private final String label;
    private final JComboBox<Object> combo = new JComboBox<>();
    private final ProtobufViewerOptionsPanel protobufOptions = new ProtobufViewerOptionsPanel();
    private final JPanel protobufPanel = new JPanel(com.xk72.charles.gui.lib.FormUtils.createLayout("ins 0"));

    ContentTypeSelector(String label) {
        this.label = label;
        combo.addItem(NONE);
        for (TransactionViewer$ViewerContentType type : TransactionViewer$ViewerContentType.values()) {
            combo.addItem(type);
        }
        protobufOptions.addToPanel(protobufPanel);
        protobufPanel.setVisible(false);
        // Only SELECTED events count, because a change also fires DESELECTED for the old item,
        // which would hide the options again.
        combo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                protobufPanel.setVisible(e.getItem() == TransactionViewer$ViewerContentType.PROTOBUF);
            }
        });
    }

    void addTo(JPanel panel, String constraints) {
        // A null constraints string is passed on as empty.
        panel.add(new JLabel(label + ":"), constraints == null ? "" : constraints);
        panel.add(combo, "wrap");
        // The options row sits under the combo and spans the rest of the row.
        panel.add(protobufPanel, "skip, span, growx, wrap");
    }

    void setType(TransactionViewerContentTypeManager$ViewerContentTypeConfig config) {
        // A null config or type selects none and hides the options. The protobuf fields keep their
        // last values.
        if (config == null || config.getType() == null) {
            combo.setSelectedItem(NONE);
            protobufPanel.setVisible(false);
            return;
        }
        // Visibility is set here as well, because selecting the item that is already selected
        // fires no item event.
        combo.setSelectedItem(config.getType());
        protobufPanel.setVisible(config.getType() == TransactionViewer$ViewerContentType.PROTOBUF);
        // The options are filled for any type, so switching to PROTOBUF later shows these values.
        protobufOptions.setDescriptorName(config.getProtobufMessageType());
        protobufOptions.setJsonSelected(config.isJson());
        protobufOptions.setMessageKind(config.isProtobufDelimited());
    }

    /** The chosen config, or null for none. */
    TransactionViewerContentTypeManager$ViewerContentTypeConfig getType() {
        Object selected = combo.getSelectedItem();
        if (!(selected instanceof TransactionViewer$ViewerContentType)) {
            return null;
        }
        TransactionViewer$ViewerContentType type = (TransactionViewer$ViewerContentType) selected;
        // Other types drop the protobuf fields: no message type, not JSON, and delimited unknown.
        if (type != TransactionViewer$ViewerContentType.PROTOBUF) {
            return new TransactionViewerContentTypeManager$ViewerContentTypeConfig(type, null, false, null);
        }
        return new TransactionViewerContentTypeManager$ViewerContentTypeConfig(type, protobufOptions.getDescriptorName(),
                protobufOptions.isJsonSelected(), protobufOptions.getMessageKind());
    }
}
