package com.xk72.charles.gui.settings;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

/** Focus starts in the first editable text field of the dialog rather than on a button. */
final class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
    @Override
    public Component getDefaultComponent(Container root) {
        Component first = getFirstComponent(root);
        Component c = first;
        // The limit of 1000 ends the walk if the cycle never comes back to the first component.
        for (int i = 0; c != null && i < 1000; i++) {
            if (c instanceof JTextComponent && ((JTextComponent) c).isEditable()) {
                return c;
            }
            c = getComponentAfter(root, c);
            // Back at the start: the whole cycle has no editable text.
            if (c == first) {
                break;
            }
        }
        return super.getDefaultComponent(root);
    }
}
