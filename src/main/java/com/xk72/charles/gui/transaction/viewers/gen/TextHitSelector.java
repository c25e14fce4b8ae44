package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

/**
 * Selects a search hit in the text viewer once its text is laid out.
 */
final class TextHitSelector implements Runnable {
    private final TextViewer viewer;
    private final ModelNodeHit hit;

    TextHitSelector(TextViewer viewer, ModelNodeHit hit) {
        this.viewer = viewer;
        this.hit = hit;
    }

    @Override
    public void run() {
        // Both ends are capped at the document length, so a hit beyond a shorter text selects up
        // to its end.
        int length = viewer.textArea.getDocument().getLength();
        viewer.textArea.requestFocusInWindow();
        viewer.textArea.select(Math.min(hit.getStart(), length), Math.min(hit.getEnd(), length));
    }
}
