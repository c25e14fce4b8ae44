package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * Double-click on a value shows it whole, for values too long for the column.
 */
public class AMFTableMouseListener extends MouseAdapter {
    private final AMFViewerBase model;

    /**
     * The transaction is not kept.
     */
    public AMFTableMouseListener(AMFViewerBase model, Transaction transaction) {
        this.model = model;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && e.getSource() instanceof JTreeTable) {
            JTreeTable table = (JTreeTable) e.getSource();
            int row = table.rowAtPoint(e.getPoint());
            // This acts only on a double click in the value column (2) of a real row, since
            // rowAtPoint gives -1 below the rows. It skips editable cells so a double click that
            // starts an edit is left alone.
            if (row >= 0 && table.columnAtPoint(e.getPoint()) == 2 && !model.isEditable(table.getTree().getPathForRow(row).getLastPathComponent(), 2)) {
                Object value = model.getCellValue(table.getTree().getPathForRow(row).getLastPathComponent(), 2);
                JOptionPane.showMessageDialog(table, value, "值", JOptionPane.PLAIN_MESSAGE);
            }
        }
    }
}
