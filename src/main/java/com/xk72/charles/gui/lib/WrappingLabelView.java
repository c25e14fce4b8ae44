/*
 * A LabelView for a text area that lets lines wrap at whitespace. The minimum width it reports
 * along the x axis is the widest whitespace-free run of its text, computed once and cached. Runs
 * longer than 1000 characters skip measurement in getTabbedSpan and report a fixed large width.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;

final class WrappingLabelView extends LabelView {
    /**
     * A negative value means the minimum width has not yet been computed; after the first
     * computation it holds the cached result.
     */
    private float cachedMinSpan = -1.0f;
    private BetterTextArea textArea;

    public WrappingLabelView(BetterTextArea area, Element element) {
        super(element);
        checkPainter();
        // The glyph painter already installed is wrapped rather than replaced, so its drawing is
        // kept.
        setGlyphPainter(new WrappingGlyphPainter(getGlyphPainter(), (byte) 0));
    }

    @Override
    public final float getTabbedSpan(float x, TabExpander te) {
        int start = getStartOffset();
        int end = getEndOffset();
        // very long runs report a fixed span instead of being measured
        if (end - start > 1000) {
            // For example, a 1500-character run returns 10000 whatever x is.
            return 10000.0f;
        }
        return super.getTabbedSpan(x, te);
    }

    @Override
    public final float getMinimumSpan(int axis) {
        switch (axis) {
            case 0:
                // widest run of text between whitespace characters
                if (this.cachedMinSpan < 0.0f) {
                    // Zero is the result when the text contains only whitespace.
                    this.cachedMinSpan = 0.0f;
                    int start = getStartOffset();
                    int end = getEndOffset();
                    Segment segment = getText(start, end);
                    char ch = segment.first();
                    boolean highSurrogate = false;
                    char highSurrogateValue = 0;
                    int lastBreak = start;
                    // The index i follows document offsets while the segment steps through the
                    // same characters.
                    for (int i = start; i < end; i++) {
                        if (highSurrogate) {
                            highSurrogate = false;
                            // A high surrogate is held until the next character arrives, so a
                            // whitespace code point spanning two chars still counts as a break.
                            if (Character.isWhitespace(Character.toCodePoint(highSurrogateValue, ch))) {
                                this.cachedMinSpan = Math.max(this.cachedMinSpan, getPartialSpan(lastBreak, i));
                                lastBreak = i + 1;
                            }
                        } else if (Character.isHighSurrogate(ch)) {
                            highSurrogate = true;
                            highSurrogateValue = ch;
                        } else if (Character.isWhitespace(ch)) {
                            // For "ab cd", the space at offset 2 measures offsets 0 to 2, and
                            // lastBreak moves to 3 to skip the space.
                            this.cachedMinSpan = Math.max(this.cachedMinSpan, getPartialSpan(lastBreak, i));
                            lastBreak = i + 1;
                        }
                        ch = segment.next();
                    }
                    // The last word has no whitespace after it, so it is measured here up to the
                    // end offset.
                    if (lastBreak < end) {
                        this.cachedMinSpan = Math.max(this.cachedMinSpan, getPartialSpan(lastBreak, end));
                    }
                }
                return this.cachedMinSpan;
            case 1:
                // The y axis uses LabelView's normal minimum height.
                return super.getMinimumSpan(axis);
            default:
                throw new IllegalArgumentException("无效轴: " + axis);
        }
    }
}
