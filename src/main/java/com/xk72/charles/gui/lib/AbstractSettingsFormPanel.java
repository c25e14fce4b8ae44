package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import com.xk72.charles.gui.settings.SettingsPanel;

/**
 * A settings form that edits one value (a table row); save() writes the form into the value.
 */
public abstract class AbstractSettingsFormPanel<T> extends SettingsPanel {
    protected final Component frameParent;

    protected AbstractSettingsFormPanel(String title, Component frameParent) {
        super(title);
        this.frameParent = frameParent;
    }

    public abstract void setValue(T value);

    public abstract T getValue();

    /** Shows the form in a modal dialog; true when the user confirmed and the value was saved. */
    public boolean showDialog(Component parent) {
        Component owner = parent != null ? parent : frameParent;
        // Owner is parent or frameParent itself when a Window, else its window ancestor; null
        // gives an ownerless dialog.
        Window window = owner instanceof Window ? (Window) owner : owner != null ? SwingUtilities.getWindowAncestor(owner) : null;
        JDialog dialog = new JDialog(window, getTitle(), java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        // An array so the OK listener can set the result that is returned after the dialog closes.
        boolean[] saved = {false};
        JPanel content = new JPanel(FormUtils.createDialogLayout());
        content.add(this, "grow,push");
        JPanel buttons = new JPanel(new MigLayout("ins 0,fillx", "[]", "[]"));
        JButton cancel = new JButton("取消");
        JButton ok = new JButton("确定");
        buttons.add(cancel, "tag cancel,split");
        buttons.add(ok, "tag ok");
        content.add(buttons);
        cancel.addActionListener(e -> dialog.dispose());
        ok.addActionListener(e -> {
            try {
                // preSave runs before save; either returning false keeps the dialog open, and an
                // exception is shown as an error without closing it.
                if (preSave() && save()) {
                    saved[0] = true;
                    dialog.dispose();
                }
            } catch (Exception ex) {
                ExtendedJOptionPane.showMessage(dialog, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        });
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(ok);
        DialogPlacer.bindEscapeKey(dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(window);
        // Blocks until the dialog is disposed, because it is application modal.
        dialog.setVisible(true);
        // the form may be shown again in another dialog
        content.remove(this);
        return saved[0];
    }

    /** Edits the value in the form's dialog and hands it to {@code saved} once confirmed. */
    public void editDirect(T value, java.util.function.Consumer<? super T> saved) {
        setValue(value);
        if (showDialog(null)) {
            // Hands over the same object passed in, not getValue(); save must have written the
            // form into it.
            saved.accept(value);
        }
    }
}
