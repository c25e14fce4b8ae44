package com.xk72.charles.gui.lib;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/** A dialog told (packed) each time it has been packed, e.g. to re-centre itself. */
public class PackAwareJDialog extends JDialog {
    public PackAwareJDialog(Frame owner, String title) {
        super(owner, title);
    }

    public PackAwareJDialog(Dialog owner, String title) {
        super(owner, title);
    }

    @Override
    public void pack() {
        super.pack();
        // The hook runs after the superclass pack, so the final size is known.
        packed();
    }

    /**
     * Does nothing by default.
     */
    protected void packed() {
    }
}
