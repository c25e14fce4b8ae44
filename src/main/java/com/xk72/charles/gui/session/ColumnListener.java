package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.navigation.SequenceNavigator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/** Keeps the frame laid out when sequence columns are added, removed or resized. */
final class ColumnListener implements TableColumnModelListener {
    private final AbstractSessionFrame frame;

    ColumnListener(AbstractSessionFrame frame, SequenceNavigator navigator) {
        this.frame = frame;
    }

    public void columnAdded(TableColumnModelEvent e) {
        frame.revalidate();
    }

    public void columnRemoved(TableColumnModelEvent e) {
        frame.revalidate();
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }
}
