package com.xk72.charles.gui.session.tables;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The sequence columns, plus columns the user adds for a request or response header (shown as
 * "Req: Name" / "Res: Name").
 */
public abstract class ExtensibleSessionSequenceTableModel extends AbstractTableModel {
    /**
     * NAMES, CLASSES and the cases of getValueAt are aligned by index. A new base column must
     * change all three.
     */
    private static final String[] NAMES = {"代码", "方法", "主机", "路径", "开始", "持续时间", "大小", "状态"};
    private static final Class<?>[] CLASSES = {Integer.class, String.class, String.class, String.class, Date.class, Long.class, SizeValue.class, String.class};

    private final List<ExtensibleSessionSequenceTableModel$ColumnType> customTypes = new ArrayList<>();
    private final List<String> customHeaders = new ArrayList<>();

    public abstract Transaction getTransaction(int row);

    public int getBaseColumnCount() {
        return NAMES.length;
    }

    public void addCustomColumn(ExtensibleSessionSequenceTableModel$ColumnType type, String header) {
        // Empty header names are ignored. Duplicates are kept as separate columns.
        if (header.length() > 0) {
            customTypes.add(type);
            customHeaders.add(header);
            fireTableStructureChanged();
        }
    }

    public void removeCustomColumn(int column) {
        // Takes a table column index. Base columns and indexes past the custom ones are ignored.
        int i = column - NAMES.length;
        if (i >= 0 && i < customTypes.size()) {
            customTypes.remove(i);
            customHeaders.remove(i);
            fireTableStructureChanged();
        }
    }

    public int getColumnCount() {
        return NAMES.length + customTypes.size();
    }

    public String getColumnName(int column) {
        if (column < NAMES.length) {
            return NAMES[column];
        }
        int i = column - NAMES.length;
        return customTypes.get(i).getDisplayPrefix() + ": " + customHeaders.get(i);
    }

    public Class<?> getColumnClass(int column) {
        // Custom header columns always report String.
        return column < CLASSES.length ? CLASSES[column] : String.class;
    }

    public Object getValueAt(int row, int column) {
        Transaction t = getTransaction(row);
        if (t == null) {
            return null;
        }
        switch (column) {
            case 0:
                // Without a response header there is no status code, so the cell stays empty.
                return t.getResponseHeader() != null ? t.getResponseStatus() : null;
            case 1:
                return t.getMethod();
            case 2:
                // The port is appended only when it is set and is not the protocol's default. For
                // example, "host:8080" is shown, but https on 443 shows just "host".
                return t.getHost() + (t.getPort() > 0 && t.getPort() != defaultPort(t.getProtocol()) ? ":" + t.getPort() : "");
            case 3:
                return t.getFile();
            case 4:
                return t.getStartTime();
            case 5:
                // Milliseconds between start and end once both are known, otherwise null. The Long
                // class routes it to the duration renderer.
                return t.getStartTime() != null && t.getEndTime() != null ? t.getEndTime().getTime() - t.getStartTime().getTime() : null;
            case 6:
                return new SizeValue(t.getTotalSize());
            case 7:
                return Transaction.describeStatus(t.getStatus());
            default:
                int i = column - NAMES.length;
                Fields fields = customTypes.get(i) == ExtensibleSessionSequenceTableModel$ColumnType.REQUEST_HEADER ? t.getRequestHeader() : t.getResponseHeader();
                return fields != null ? fields.getField(customHeaders.get(i)) : null;
        }
    }

    private static int defaultPort(String protocol) {
        // Every protocol other than "https" counts as 80.
        return "https".equals(protocol) ? 443 : 80;
    }
}
