package com.xk72.charles.gui.transaction.chart;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** The popup of a chart table: export the chart as an image. */
class ChartJTableMouseListener extends MouseAdapter {
    final ChartJTable table;

    ChartJTableMouseListener(ChartJTable table) {
        this.table = table;
    }

    /**
     * Depending on the platform, the popup trigger comes on press or on release, so both are
     * checked.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            JPopupMenu menu = new JPopupMenu();
            // A new menu is built on every trigger.
            menu.add(new ExportAction(this, "导出图表…"));
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
