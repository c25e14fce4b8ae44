package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

/**
 * One tab of the request or response panel. {@code type} bit 1 means the request side.
 */
public interface TransactionViewer {
    String getTitle();

    /** Tab order: lower first. */
    int getPosition();

    /** Rank when choosing the tab that shows a search hit: higher first. */
    int getSearchPriority();

    /**
     * Tells whether this tab is offered for the side that type selects.
     */
    boolean isViewable(Transaction transaction, int type);

    /** The content type this viewer stands for, or null for a viewer of any content. */
    TransactionViewer$ViewerContentType getContentType();

    /**
     * Builds the tab content for the side that type selects.
     */
    ViewerPanel createViewerComponent(Transaction transaction, int type);

    /**
     * Clears what was shown for the previous transaction.
     */
    void reset();

    /** Offset of the hit in this viewer's text, or null when the hit is not shown here. */
    Integer getHitOffset(ModelNodeHit hit);

    /**
     * Moves the selection to the hit in this viewer.
     */
    void selectHit(ModelNodeHit hit);

    void addViewerMouseListener(MouseListener listener);

    /** Editors write their changes to the transaction; viewers have none. */
    boolean commitChanges(boolean force);
}
