package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BoxView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;

/**
 * A text area for large bodies: lines are laid out by WrappingLabelView, so wrapped lines break
 * between words, the area is never narrower than its widest word (it scrolls instead) and very
 * long runs are not measured character by character.
 */
public class BetterTextArea extends JTextArea {
    public BetterTextArea() {
        setDocument(new DefaultStyledDocument() {
            // the runs carry no styles: the area's own font and colour apply
            @Override
            public Font getFont(AttributeSet attr) {
                return BetterTextArea.this.getFont();
            }

            @Override
            public Color getForeground(AttributeSet attr) {
                return BetterTextArea.this.getForeground();
            }
        });
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Without wrapping the area keeps its preferred width and scrolls sideways.
        if (!getLineWrap()) {
            return false;
        }
        Container parent = SwingUtilities.getUnwrappedParent(this);
        // Tracks the viewport only while it is at least as wide as the minimum width (the widest
        // word); outside a viewport it always tracks.
        return !(parent instanceof JViewport) || parent.getWidth() >= getUI().getMinimumSize(this).width;
    }

    /** When the viewport is narrower than the widest word, wraps at that word's width. */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (getLineWrap() && !getScrollableTracksViewportWidth()) {
            // e.g. viewport 80px, widest word 120px: the preferred width is capped at 120 and the
            // area scrolls.
            d.width = Math.min(d.width, getUI().getMinimumSize(this).width);
        }
        return d;
    }

    @Override
    public void updateUI() {
        // Swing calls updateUI on every look-and-feel change, so the view factory is rebuilt each
        // time too.
        setUI(new BasicTextAreaUI() {
            @Override
            public View create(Element elem) {
                String kind = elem.getName();
                if (AbstractDocument.ContentElementName.equals(kind)) {
                    return new WrappingLabelView(BetterTextArea.this, elem);
                }
                if (AbstractDocument.ParagraphElementName.equals(kind)) {
                    return new ParagraphView(elem);
                }
                return new BoxView(elem, View.Y_AXIS);
            }
        });
    }
}
