package com.xk72.charles.gui.find;

import javax.swing.JCheckBox;

/** An option box drawn small, as on macOS. */
final class AdvancedFindDialog$MyCompactCheckBox extends JCheckBox {
    AdvancedFindDialog$MyCompactCheckBox(String text) {
        super(text);
        // Only the macOS look and feel reads this property; others draw a normal box.
        putClientProperty("JComponent.sizeVariant", "small");
    }
}
