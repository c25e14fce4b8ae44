/*
 * Holds one row per top-level proxy connection, with its remote endpoints, transaction counts and
 * timings. Entries are kept twice. The connections list holds every row in arrival order, oldest
 * at index 0, and is shown reversed so the newest is row 0. A doubly linked list from head to tail
 * holds only connections that have not ended, and findEntry searches it. remove unlinks an entry
 * and marks it done but leaves it listed; trim later deletes done entries older than five minutes
 * and renumbers the rest. Each entry's index must equal its position in connections, because rows
 * are computed as size - (index + 1).
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.ColumnPositionsProvider;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class ActiveTableModel extends AbstractTableModel implements ColumnPositionsProvider {

    public static final int COLUMN_NUM_STATUS = 0;
    public static final int COLUMN_NUM_TYPE = 1;
    public static final int COLUMN_NUM_CLIENT_ADDR = 2;
    public static final int COLUMN_NUM_TLS = 3;
    public static final int COLUMN_NUM_ORIGIN = 4;
    public static final int COLUMN_NUM_CONNECTED_TO = 5;
    public static final int COLUMN_NUM_CONNECTIONS = 6;
    public static final int COLUMN_NUM_TRANSACTIONS = 7;
    public static final int COLUMN_NUM_ACTIVE_TRANSACTIONS = 8;
    public static final int COLUMN_NUM_START_TIME = 9;
    public static final int COLUMN_NUM_END_TIME = 10;
    public static final int COLUMN_NUM_DURATION = 11;
    public static final int COLUMN_NUM_PROXIED_VIA = 12;

    private final ArrayList<ConnectionEntry> connections = new ArrayList<ConnectionEntry>();
    private ConnectionEntry head;
    private ConnectionEntry tail;
    /**
     * Most endpoints written into the connected-to cell before the rest are summarised as a count.
     */
    private static final int MAX_LISTED_CONNECTIONS = 100;

    public int[] getInitialPositions() {
        // One entry per model column, thirteen in all; columns 2, 3, 4 and 10 get -1.
        return new int[]{0, 2, -1, -1, -1, 3, 4, 5, 6, 7, -1, 8, 1};
    }

    public String getColumnFullName(int columnIndex) {
        return getColumnName(columnIndex);
    }

    /**
     * Counts are Integer, times are Date and the duration is Long, so the sorter and renderers
     * treat them by type. Every other column falls back to Object.
     */
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case COLUMN_NUM_CONNECTIONS:
            case COLUMN_NUM_TRANSACTIONS:
            case COLUMN_NUM_ACTIVE_TRANSACTIONS:
                return Integer.class;
            case COLUMN_NUM_START_TIME:
            case COLUMN_NUM_END_TIME:
                return Date.class;
            case COLUMN_NUM_DURATION:
                return Long.class;
        }
        return super.getColumnClass(columnIndex);
    }

    public int getRowCount() {
        return connections.size();
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case COLUMN_NUM_STATUS:
                return "状态";
            case COLUMN_NUM_CONNECTIONS:
                return "连接";
            case COLUMN_NUM_ACTIVE_TRANSACTIONS:
                return "活动";
            case COLUMN_NUM_TRANSACTIONS:
                return "处理";
            case COLUMN_NUM_END_TIME:
                return "结束";
            case COLUMN_NUM_START_TIME:
                return "开始";
            case COLUMN_NUM_DURATION:
                return "持续时间";
            case COLUMN_NUM_PROXIED_VIA:
                return "代理";
            case COLUMN_NUM_CLIENT_ADDR:
                return "客户端进程";
            case COLUMN_NUM_CONNECTED_TO:
                return "连接到";
            case COLUMN_NUM_ORIGIN:
                return "连接自";
            case COLUMN_NUM_TYPE:
                return "类型";
            case COLUMN_NUM_TLS:
                return "TLS";
            default:
                return null;
        }
    }

    public int getColumnCount() {
        // Must match the thirteen COLUMN_NUM constants, 0 to 12.
        return 13;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        int size = connections.size();
        // Rows are mapped in reverse: with three entries, row 0 reads index 2 and row 2 reads
        // index 0. Out-of-range rows give null rather than throwing.
        if (rowIndex < size) {
            // newest connections are shown first
            ConnectionEntry entry = connections.get(size - (rowIndex + 1));
            Connection connection = entry.connection;
            switch (columnIndex) {
                case COLUMN_NUM_STATUS:
                    // An open connection with no remote endpoint yet is still connecting. Once
                    // remove marks an entry inactive, it reads as done whatever its endpoints.
                    if (entry.active) {
                        List<RemoteEndpoint> endpoints = entry.endpoints;
                        if (!endpoints.isEmpty()) {
                            return "活动";
                        } else {
                            return "连接中";
                        }
                    } else {
                        return "完成";
                    }
                case COLUMN_NUM_CONNECTIONS:
                    return entry.endpoints.size();
                case COLUMN_NUM_CLIENT_ADDR:
                    return connection.getProcessName();
                case COLUMN_NUM_DURATION:
                    // An open connection has no end time, so its duration is measured against the
                    // current clock each time the cell is read.
                    Date end = entry.endTime;
                    if (end == null) {
                        end = new Date();
                    }
                    return end.getTime() - entry.startTime.getTime();
                case COLUMN_NUM_START_TIME:
                    return entry.startTime;
                case COLUMN_NUM_END_TIME:
                    return entry.endTime;
                case COLUMN_NUM_TRANSACTIONS:
                    return entry.processedCount;
                case COLUMN_NUM_ACTIVE_TRANSACTIONS:
                    return entry.activeCount;
                case COLUMN_NUM_CONNECTED_TO:
                    // No endpoints gives an empty cell, one gives the endpoint object itself, and
                    // several are joined by newlines.
                    List<RemoteEndpoint> endpoints = entry.endpoints;
                    if (endpoints.isEmpty()) {
                        return null;
                    } else if (endpoints.size() == 1) {
                        return endpoints.get(0);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        Iterator<RemoteEndpoint> it = endpoints.iterator();
                        sb.append(it.next().toString());
                        int count = 1;
                        // hasNext is tested first, so count only advances when another endpoint
                        // exists. With 150 endpoints, 100 are listed and the text ends with " and
                        // 50 更多...".
                        while (it.hasNext() && count++ < MAX_LISTED_CONNECTIONS) {
                            sb.append("\n");
                            sb.append(it.next());
                        }
                        if (endpoints.size() > MAX_LISTED_CONNECTIONS) {
                            sb.append(" and ");
                            sb.append(endpoints.size() - MAX_LISTED_CONNECTIONS);
                            sb.append(" 更多...");
                        }
                        return sb.toString();
                    }
                case COLUMN_NUM_ORIGIN:
                    return entry.origin;
                case COLUMN_NUM_TLS:
                    return connection.getTls();
                case COLUMN_NUM_PROXIED_VIA:
                    return connection.getRoute().getDisplayName(connection);
                case COLUMN_NUM_TYPE:
                    Connection.Type type = connection.getType();
                    if (type == null) {
                        return null;
                    }
                    return type.getDisplayName(connection);
                // Column -1 is not a display column; it returns the row's Connection itself.
                case -1:
                    return connection;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Same status rule the status column uses for an active entry.
     */
    private static String statusOf(List<RemoteEndpoint> endpoints) {
        if (endpoints.isEmpty()) {
            return "连接中";
        }

        return "活动";
    }

    /**
     * Builds the same text the connected-to column builds from an endpoint list.
     */
    private static Object summarize(List<RemoteEndpoint> endpoints) {
        if (endpoints.isEmpty()) {
            return null;
        } else if (endpoints.size() == 1) {
            return endpoints.get(0);
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<RemoteEndpoint> it = endpoints.iterator();
            sb.append(it.next().toString());
            int count = 1;
            while (it.hasNext() && count++ < MAX_LISTED_CONNECTIONS) {
                sb.append("\n");
                sb.append(it.next());
            }
            if (endpoints.size() > MAX_LISTED_CONNECTIONS) {
                sb.append(" and ");
                sb.append(endpoints.size() - MAX_LISTED_CONNECTIONS);
                sb.append(" 更多...");
            }
            return sb.toString();
        }
    }

    private synchronized ConnectionEntry findEntry(Connection connection) {
        // Child connections are folded into their parent, so all their traffic lands on the
        // parent's row.
        connection = connection.getParentConnection() == null ? connection : connection.getParentConnection();
        ConnectionEntry entry = head;
        // Only linked entries are searched, so a connection already passed to remove is no longer
        // found.
        while (entry != null) {
            if (entry.connection.equals(connection)) {
                return entry;
            }
            entry = entry.next;
        }
        return null;
    }

    /**
     * Matches by equals on the connection as given, with no parent mapping. It updates head or
     * tail when the entry is at either end and clears the entry's own links. The connections list
     * is left untouched.
     */
    private synchronized ConnectionEntry unlinkEntry(Connection connection) {
        ConnectionEntry entry = head;
        while (entry != null) {
            if (entry.connection.equals(connection)) {
                if (entry.previous == null) {
                    head = entry.next;
                } else {
                    entry.previous.next = entry.next;
                }
                if (entry.next == null) {
                    tail = entry.previous;
                } else {
                    entry.next.previous = entry.previous;
                }
                entry.next = null;
                entry.previous = null;
                return entry;
            }
            entry = entry.next;
        }
        return null;
    }

    public synchronized void add(Connection connection) {
        // A connection that is already linked, or is a child of one, adds nothing.
        ConnectionEntry entry = findEntry(connection);
        if (entry == null) {
            // The new entry's index is its position at the end of connections, matching the size -
            // (index + 1) row rule.
            entry = new ConnectionEntry(connection, connections.size());
            if (tail == null) {
                head = entry;
            } else {
                tail.next = entry;
                entry.previous = tail;
            }
            tail = entry;
            connections.add(entry);
            // The newest entry is shown first, so it always enters at row 0.
            fireTableRowsInserted(0, 0);
        }
    }

    public synchronized void remove(Connection connection) {
        // Child connections never get their own entry, so their end is ignored and the parent's
        // row stays open.
        if (connection.getParentConnection() != null) {
            return;
        }
        ConnectionEntry entry = unlinkEntry(connection);
        entry.endTime = new Date();
        entry.active = false;
        // With five entries, index 1 maps to row 3.
        int row = connections.size() - (entry.index + 1);
        fireTableRowsUpdated(row, row);
    }

    /**
     * Walks connections oldest first, deleting expired entries and lowering each survivor's index
     * by the number removed before it. After removing at i the list is one shorter, so size - i is
     * the deleted entry's old row: with 10 entries, removing index 2 leaves 9 and reports row 7,
     * which was 10 - (2 + 1). i is stepped back so the entry that slid into slot i is checked
     * next. The final pass throws IllegalStateException if any index no longer matches its
     * position.
     */
    public synchronized void trim() {
        int trims = 0;
        for (int i = 0; i < connections.size(); i++) {
            ConnectionEntry entry = connections.get(i);
            entry.index -= trims;
            if (isExpired(entry)) {
                connections.remove(i);
                int row = connections.size() - i;
                fireTableRowsDeleted(row, row);
                i--;
                trims++;
            }
        }
        for (int i = 0; i < connections.size(); i++) {
            ConnectionEntry entry = connections.get(i);
            if (entry.index != i) {
                throw new IllegalStateException();
            }
        }
    }

    private static boolean isExpired(ConnectionEntry entry) {
        // finished more than five minutes ago
        Date expire = new Date(System.currentTimeMillis() - 300000L);
        // Only entries that remove has finished have an end time, so an active entry is never
        // expired.
        return !entry.active && entry.endTime.before(expire);
    }

    public void remoteConnection(Connection connection, ProxyEvent event) {
        ConnectionEntry entry = findEntry(connection);
        // When traffic went through an external proxy, the endpoint recorded is that proxy's
        // address and port, tagged with its protocol, rather than the remote host.
        String externalProxyProtocol = event.getExternalProxyProtocol();
        InetAddress addr = externalProxyProtocol == null ? event.getRemoteAddress() : event.getProxyAddress();
        int port = externalProxyProtocol == null ? event.getRemotePort() : event.getProxyPort();
        RemoteEndpoint ep = new RemoteEndpoint(addr, port, externalProxyProtocol);
        // Repeated endpoints are skipped by way of RemoteEndpoint's equals.
        if (!entry.endpoints.contains(ep)) {
            entry.endpoints.add(ep);
        }
    }

    /**
     * Starting a transaction raises both the active and the processed count. For a row at 0 and 0,
     * a start followed by a completion leaves 0 active and 1 processed.
     */
    public void transactionStarted(Connection connection) {
        ConnectionEntry entry = findEntry(connection);
        entry.activeCount++;
        entry.processedCount++;
        int row = connections.size() - (entry.index + 1);
        fireTableRowsUpdated(row, row);
    }

    public void transactionComplete(Connection connection) {
        ConnectionEntry entry = findEntry(connection);
        entry.activeCount--;
        int row = connections.size() - (entry.index + 1);
        fireTableRowsUpdated(row, row);
    }

    /**
     * Cancelling undoes both counts, so a cancelled transaction is not counted as processed: a
     * start followed by a cancel returns the row to 0 and 0.
     */
    public void transactionCancelled(Connection connection) {
        ConnectionEntry entry = findEntry(connection);
        entry.activeCount--;
        entry.processedCount--;
        int row = connections.size() - (entry.index + 1);
        fireTableRowsUpdated(row, row);
    }
}
