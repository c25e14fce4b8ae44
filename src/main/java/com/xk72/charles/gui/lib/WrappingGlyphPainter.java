package com.xk72.charles.gui.lib;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.TabExpander;

/**
 * The look and feel's glyph painter, except that a row always takes at least one character, so
 * the flow layout always moves on.
 */
final class WrappingGlyphPainter extends GlyphView.GlyphPainter {
    private final GlyphView.GlyphPainter delegate;

    WrappingGlyphPainter(GlyphView.GlyphPainter delegate, byte unused) {
        this.delegate = delegate;
    }

    @Override
    public int getBoundedPosition(GlyphView v, int p0, float x, float len) {
        // The delegate returns p0 when not even one character fits; that would repeat the same
        // break forever.
        int p = delegate.getBoundedPosition(v, p0, x, len);
        // One character is forced only when one remains before the view's end.
        return p == p0 && p0 < v.getEndOffset() ? p0 + 1 : p;
    }

    @Override
    public float getSpan(GlyphView v, int p0, int p1, TabExpander e, float x) {
        return delegate.getSpan(v, p0, p1, e, x);
    }

    @Override
    public float getHeight(GlyphView v) {
        return delegate.getHeight(v);
    }

    @Override
    public float getAscent(GlyphView v) {
        return delegate.getAscent(v);
    }

    @Override
    public float getDescent(GlyphView v) {
        return delegate.getDescent(v);
    }

    @Override
    public void paint(GlyphView v, Graphics g, Shape a, int p0, int p1) {
        delegate.paint(v, g, a, p0, p1);
    }

    @Override
    public Shape modelToView(GlyphView v, int pos, Position.Bias bias, Shape a) throws BadLocationException {
        return delegate.modelToView(v, pos, bias, a);
    }

    @Override
    public int viewToModel(GlyphView v, float x, float y, Shape a, Position.Bias[] biasReturn) {
        return delegate.viewToModel(v, x, y, a, biasReturn);
    }

    /**
     * Returning this keeps the wrapping rule for fragments split off this view.
     */
    @Override
    public GlyphView.GlyphPainter getPainter(GlyphView v, int p0, int p1) {
        return this;
    }
}
