package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;

/** Once the hit's transaction is on view, shows the hit itself in it. */
final class SelectHitRunnable implements Runnable {
    private final SessionFrame frame;
    private final ModelNodeHit hit;

    SelectHitRunnable(SessionFrame frame, ModelNodeHit hit) {
        this.frame = frame;
        this.hit = hit;
    }

    public void run() {
        // Skips the hit if, by the time this runs, the view has changed or shows another
        // transaction. Transactions are compared by identity.
        if (frame.getCurrentViewPanel() == frame.transactionViewPanel && frame.transactionViewPanel.getTransaction() == hit.getNode()) {
            frame.transactionViewPanel.showHit(hit);
        }
    }
}
