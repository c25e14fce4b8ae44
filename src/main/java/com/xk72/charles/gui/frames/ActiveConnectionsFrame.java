/*
 * Shows the proxy's connections in a sortable table that keeps finished rows for a while. The
 * constructor creates the listener that receives the proxy's connection and transaction events. It
 * also schedules a timer task on the shared timer, and shutdown cancels that task. makeTable
 * creates the ActiveTableModel and keeps it in a package-visible field, so other classes in this
 * package can reach it. It then wraps the model in a sorting table that stores column states under
 * a fixed key, and attaches renderers by column class.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.JTableFrame;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer;
import com.xk72.charles.gui.session.tables.DurationTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeValue;
import com.xk72.charles.gui.session.tables.YesNoTableCellRenderer;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyListener;
import com.xk72.util.SharedTimer;

import java.util.Date;
import java.util.TimerTask;

import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

public class ActiveConnectionsFrame extends JTableFrame implements ToolFrame {

    /**
     * Identity key the listener stores on each ProxyEvent to mark a transaction as started. A
     * plain Object cannot clash with any other attribute key.
     */
    final static Object TRANSACTION_FLAG_KEY = new Object();

    ActiveTableModel activeTableModel;
    /**
     * Five minutes, 300000 ms, the same span ActiveTableModel.isExpired uses to drop finished
     * rows.
     */
    private static final long RETENTION_MILLIS = (5 * 60 * 1000L);
    private final TimerTask task;
    private final ProxyListener listener;

    public ActiveConnectionsFrame() {
        super("活动连接");
        this.task = new RewriteTool(this);
        this.listener = new ActiveConnectionsProxyListener(this);
        // Runs the task once a second, starting after a one-second delay, until shutdown cancels
        // it.
        SharedTimer.schedule(task, 1000L, 1000L);
    }

    public ProxyListener getListener() {
        return listener;
    }

    public void shutdown() {
        task.cancel();
    }

    protected JTable makeTable() {
        activeTableModel = new ActiveTableModel();
        TableRowSorter<ActiveTableModel> sorter = new TableRowSorter<ActiveTableModel>(activeTableModel);
        boolean[] visibility = new boolean[activeTableModel.getColumnCount()];
        for (int i = 0; i < visibility.length; i++) {
            visibility[i] = true;
        }
        // Entries 2 through 5 of the visibility array start false, so those columns begin hidden
        // and the rest begin visible.
        visibility[2] = false;
        visibility[3] = false;
        visibility[4] = false;
        visibility[5] = false;
        MemoryJTable table = new MemoryJTable(activeTableModel, visibility, sorter, "ActiveConnectionsFrame.TABLE_COLUMN_STATES") {

            protected void layoutColumns() {
                // Widths are sized to sample values: the 连接中 status text, the opaque type name,
                // four-digit counts, a current date, a five-digit duration and the SOCKS route
                // name.
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_STATUS, 5, "连接中", true);
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_TYPE, 5, Connection.Type.OPAQUE.getDisplayName(null), true);
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_CONNECTIONS, 5, 1000, true);
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_TRANSACTIONS, 5, 1000, true);
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_ACTIVE_TRANSACTIONS, 5, 1000, true);
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_START_TIME, 5, new Date(), true);
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_DURATION, 5, 99999, true);
                TableUtils.setColumnWidthForValue(this, ActiveTableModel.COLUMN_NUM_PROXIED_VIA, 5, Connection.Route.SOCKS.getDisplayName(null), true);
                // Only the connected-to column takes spare width.
                TableUtils.setColumnWeights(this, new int[]{ActiveTableModel.COLUMN_NUM_CONNECTED_TO}, new float[]{1.0f});
            }
        };
        // Renderers attach by column class, matching getColumnClass: the Date columns show
        // date-times and the Long duration column shows a duration.
        table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer());
        table.setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());
        table.setDefaultRenderer(Long.class, new DurationTableCellRenderer());
        table.setDefaultRenderer(SizeValue.class, new SizeTableCellRenderer());
        table.addMouseListener(new TableMouseListener(this, ActiveTableModel.COLUMN_NUM_CONNECTED_TO));
        TableUtils.configureTable(table);
        return table;
    }
}
