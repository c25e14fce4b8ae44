package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field with a drop-down of known options; typing narrows the list to the options that
 * contain the text.
 */
public class JAutocompleteTextField extends JComboBox<String> {
    private String[] options = new String[0];
    /**
     * True while text or the model is changed here, so those document events do not start another
     * filter.
     */
    private boolean updating;

    public JAutocompleteTextField() {
        setEditable(true);
        ((JTextField) getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Deferred because the document may not be changed from inside its own listener
                // notification.
                later();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                later();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public Component getEditorComponent() {
        return getEditor().getEditorComponent();
    }

    public String[] getOptions() {
        return options.clone();
    }

    public void setOptions(String[] options) {
        // A copy is kept, so later changes to the caller's array have no effect. Null means no
        // options.
        this.options = options != null ? options.clone() : new String[0];
        String text = getSelectedOption();
        // Shows all options again while keeping the current text.
        filter(null);
        setSelectedOption(text);
    }

    /** The text entered or chosen (null when empty). */
    public String getSelectedOption() {
        String text = ((JTextField) getEditorComponent()).getText();
        return text == null || text.isEmpty() ? null : text;
    }

    public void setSelectedOption(String option) {
        updating = true;
        try {
            setSelectedItem(option);
            ((JTextField) getEditorComponent()).setText(option);
        } finally {
            updating = false;
        }
    }

    private void later() {
        if (!updating) {
            SwingUtilities.invokeLater(() -> {
                JTextField field = (JTextField) getEditorComponent();
                // Only typing by the user filters; text set while the field lacks focus leaves the
                // list alone.
                if (field.isFocusOwner()) {
                    filter(field.getText());
                }
            });
        }
    }

    private void filter(String text) {
        updating = true;
        try {
            JTextField field = (JTextField) getEditorComponent();
            String typed = field.getText();
            int caret = field.getCaretPosition();
            List<String> matches = new ArrayList<>();
            for (String o : options) {
                // Case-insensitive substring match, e.g. "host" matches "X-Forwarded-Host".
                if (text == null || o.toLowerCase().contains(text.toLowerCase())) {
                    matches.add(o);
                }
            }
            // Replacing the model and clearing the selection also replace the editor text, so the
            // typed text and caret are restored afterwards.
            setModel(new DefaultComboBoxModel<>(matches.toArray(new String[0])));
            setSelectedItem(null);
            field.setText(typed);
            // Clamped because the restored text may be shorter than the old caret position.
            field.setCaretPosition(Math.min(caret, typed.length()));
            if (text != null && isShowing()) {
                // An empty match list hides the popup rather than showing an empty one.
                setPopupVisible(!matches.isEmpty());
            }
        } finally {
            updating = false;
        }
    }
}
