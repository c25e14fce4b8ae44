package com.xk72.charles.gui.frames;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

/** Every second: drop long-finished connections and refresh the running durations. */
final class RewriteTool extends TimerTask {
    private final ActiveConnectionsFrame frame;

    RewriteTool(ActiveConnectionsFrame frame) {
        this.frame = frame;
    }

    public void run() {
        // The timer thread never touches the model; the work is queued on the event thread.
        SwingUtilities.invokeLater(() -> {
            ActiveTableModel model = frame.activeTableModel;
            if (model != null) {
                model.trim();
                // An empty table sends no update, since 0 to -1 is not a valid range.
                if (model.getRowCount() > 0) {
                    model.fireTableRowsUpdated(0, model.getRowCount() - 1);
                }
            }
        });
    }
}
