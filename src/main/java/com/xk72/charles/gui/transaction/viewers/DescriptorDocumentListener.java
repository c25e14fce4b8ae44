package com.xk72.charles.gui.transaction.viewers;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Refreshes the valid/warning icon as the message type is typed; runs after the edit so the
 * field is not changed while it notifies.
 */
final class DescriptorDocumentListener implements DocumentListener {
    private final ProtobufViewerOptionsPanel owner;
    private String last;

    DescriptorDocumentListener(ProtobufViewerOptionsPanel owner) {
        this.owner = owner;
    }

    /**
     * This runs later because setting the name inside a document notification would change the
     * field while it notifies. Comparing with last skips a rewrite when the text is unchanged, so
     * the events fired by setDescriptorName do not loop.
     */
    private void changed() {
        SwingUtilities.invokeLater(() -> {
            String name = owner.getDescriptorName();
            if (name == null ? last != null : !name.equals(last)) {
                last = name;
                owner.setDescriptorName(name);
            }
        });
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    /**
     * Attribute changes leave the text as it is, so they are ignored.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }
}
