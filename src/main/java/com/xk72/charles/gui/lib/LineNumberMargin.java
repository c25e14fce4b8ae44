package com.xk72.charles.gui.lib;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/** Row header showing the line numbers of a text component, aligned with its lines. */
public class LineNumberMargin extends JComponent {
    private final JTextComponent text;

    public LineNumberMargin(JTextComponent text) {
        this.text = text;
        setOpaque(true);
        setFont(UIUtils.getFixedWidthFont());
        DocumentListener changes = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };
        text.getDocument().addDocumentListener(changes);
        // When the text component gets a new document, the listener moves from the old one to the
        // new one.
        text.addPropertyChangeListener("document", e -> {
            if (e.getOldValue() instanceof javax.swing.text.Document) {
                ((javax.swing.text.Document) e.getOldValue()).removeDocumentListener(changes);
            }
            text.getDocument().addDocumentListener(changes);
            changed();
        });
        // Wrapping changes line positions on resize, so the numbers must be realigned.
        text.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                changed();
            }
        });
    }

    private void changed() {
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // One element per line of the default root.
        int lines = text.getDocument().getDefaultRootElement().getElementCount();
        FontMetrics fm = getFontMetrics(getFont());
        // Width fits at least two digits plus 12 px of padding (6 px right margin when painting).
        // With 1500 lines the width is that of "1500" + 12. The height follows the text so both
        // scroll together.
        return new Dimension(fm.stringWidth(String.valueOf(Math.max(lines, 99))) + 12, text.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        g.setColor(getForeground());
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        Element root = text.getDocument().getDefaultRootElement();
        // Only the lines overlapping the clip are painted, found from the text positions at its
        // top and bottom edges.
        int first = root.getElementIndex(text.viewToModel2D(new Point(0, clip.y)));
        int last = root.getElementIndex(text.viewToModel2D(new Point(0, clip.y + clip.height)));
        for (int line = first; line <= last; line++) {
            try {
                Rectangle2D r = text.modelToView2D(root.getElement(line).getStartOffset());
                // Null means the text is not laid out yet; the line is skipped.
                if (r == null) {
                    continue;
                }
                String number = String.valueOf(line + 1);
                // The baseline is the bottom of the text line minus the descent, so each number
                // sits on the same baseline as its line.
                int baseline = (int) r.getY() + (int) r.getHeight() - fm.getDescent();
                g.drawString(number, getWidth() - fm.stringWidth(number) - 6, baseline);
            } catch (BadLocationException e) {
                // A position outside the document stops painting for this pass.
                return;
            }
        }
    }
}
