package com.xk72.charles.gui.lib;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JEditorPane;

/** An editor pane that always draws anti-aliased text. */
public class AntiAliasingJEditorPane extends JEditorPane {
    @Override
    protected void paintComponent(Graphics g) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The hint is set before the superclass paints, so all text is drawn with it.
        super.paintComponent(g);
    }
}
