package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Common table set-up: striped rows, column widths from sample values, editing control. Its
 * callers also use it as the record of one local interface address (getAddresses).
 */
public final class TableUtils {
    /**
     * Passed to applyOptions; an empty set gives striped rows in the default font.
     */
    public enum TableOptions {
        /** plain rows, no alternate background */
        NoStripes,
        /** the fixed-width font, as in the body viewers */
        CustomFont
    }

    /**
     * Only these classes' default renderers get stripes; other column classes need
     * configureRenderer.
     */
    private static final Class<?>[] RENDERED_CLASSES = {Object.class, String.class, Number.class, Boolean.class, Date.class};

    private final NetworkInterface networkInterface;
    private final InetAddress address;

    private TableUtils(NetworkInterface networkInterface, InetAddress address) {
        this.networkInterface = networkInterface;
        this.address = address;
    }

    // An instance is one address of a local network interface, as the Help menu lists them.

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public InetAddress getAddress() {
        return address;
    }

    /** The addresses of the interfaces that are up, without loopback and link-local ones. */
    public static List<TableUtils> getAddresses() throws SocketException {
        List<TableUtils> result = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (!a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                    result.add(new TableUtils(ni, a));
                }
            }
        }
        return result;
    }

    /** The first IPv4 address among getAddresses (else the first of any kind), or null. */
    public static TableUtils getPrimaryAddress() throws SocketException {
        List<TableUtils> all = getAddresses();
        for (TableUtils a : all) {
            if (a.address instanceof Inet4Address) {
                return a;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    public static void configureTable(JTable table) {
        applyOptions(table, EnumSet.noneOf(TableOptions.class));
    }

    public static void applyOptions(JTable table, EnumSet<TableOptions> options) {
        UIUtils.applyStyle(table);
        if (!options.contains(TableOptions.NoStripes)) {
            for (Class<?> c : RENDERED_CLASSES) {
                configureRenderer(table, c);
            }
        }
        if (options.contains(TableOptions.CustomFont)) {
            table.setFont(UIUtils.getFixedWidthFont());
            // Row height is font height plus 4, e.g. 15 gives 19. This runs after applyStyle, so
            // it replaces the height set there.
            table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 4);
        }
    }

    /** Wraps the table's renderer for the class so unselected rows alternate their background. */
    public static void configureRenderer(JTable table, Class<?> columnClass) {
        TableCellRenderer renderer = table.getDefaultRenderer(columnClass);
        // An already striped renderer is not wrapped again, so repeated calls do not stack
        // stripes. A null renderer is left as is.
        if (renderer != null && !(renderer instanceof StripedRenderer)) {
            table.setDefaultRenderer(columnClass, new StripedRenderer(renderer));
        }
    }

    /** Ends any cell edit in progress, keeping the edited value. */
    public static void stopEditing(Container container) {
        if (container instanceof JTable) {
            JTable table = (JTable) container;
            if (table.isEditing() && table.getCellEditor() != null) {
                table.getCellEditor().stopCellEditing();
            }
        }
    }

    /**
     * Sizes the column to fit the sample value (and the header) plus padding on each side; fixed
     * also stops the user resizing it.
     */
    public static void setColumnWidthForValue(JTable table, int column, int padding, Object sample, boolean fixed) {
        // column is a model index; the column must be shown, since it is converted to its view
        // position.
        TableColumn tc = table.getColumnModel().getColumn(table.convertColumnIndexToView(column));
        // Sample 60, header 45, padding 4 gives 68.
        int width = Math.max(preferredWidth(table, sample, column), headerWidth(table, tc)) + padding * 2;
        tc.setPreferredWidth(width);
        if (fixed) {
            // Equal min and max stop the user resizing the column.
            tc.setMinWidth(width);
            tc.setMaxWidth(width);
        }
    }

    /** Shares extra width among the given model columns in proportion to their weights. */
    public static void setColumnWeights(JTable table, int[] columns, float[] weights) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        for (int i = 0; i < columns.length; i++) {
            TableColumn tc = table.getColumnModel().getColumn(table.convertColumnIndexToView(columns[i]));
            // The preferred width only grows: weight 0.25 gives at least 250, and a wider column
            // keeps its width.
            tc.setPreferredWidth(Math.max(tc.getPreferredWidth(), (int) (weights[i] * 1000)));
        }
    }

    /** Sizes every column to its widest header or cell (the first 500 rows). */
    public static void packColumns(JTable table) {
        // v is a view index here, unlike configureColumns, which takes model indices.
        for (int v = 0; v < table.getColumnCount(); v++) {
            packColumn(table, v, 4);
        }
    }

    /** Sizes the given model columns to their widest header or cell, plus padding on each side. */
    public static void configureColumns(JTable table, int[] columns, int padding) {
        for (int column : columns) {
            packColumn(table, table.convertColumnIndexToView(column), padding);
        }
    }

    private static void packColumn(JTable table, int v, int padding) {
        TableColumn tc = table.getColumnModel().getColumn(v);
        int width = headerWidth(table, tc);
        // Capped at 500 rows to bound the cost on large tables; wider cells further down are not
        // measured.
        for (int row = 0; row < Math.min(table.getRowCount(), 500); row++) {
            Component c = table.prepareRenderer(table.getCellRenderer(row, v), row, v);
            width = Math.max(width, c.getPreferredSize().width);
        }
        tc.setPreferredWidth(width + padding * 2);
    }

    public static void selectLastRow(JTable table) {
        int last = table.getRowCount() - 1;
        if (last >= 0) {
            table.setRowSelectionInterval(last, last);
            table.scrollRectToVisible(table.getCellRect(last, 0, true));
        }
    }

    private static int preferredWidth(JTable table, Object value, int modelColumn) {
        // The renderer is chosen by the sample's class, and Object's when the sample is null. Row
        // 0 is only nominal.
        TableCellRenderer r = table.getDefaultRenderer(value != null ? value.getClass() : Object.class);
        return r.getTableCellRendererComponent(table, value, false, false, 0, table.convertColumnIndexToView(modelColumn)).getPreferredSize().width;
    }

    private static int headerWidth(JTable table, TableColumn tc) {
        TableCellRenderer r = tc.getHeaderRenderer();
        if (r == null && table.getTableHeader() != null) {
            r = table.getTableHeader().getDefaultRenderer();
        }
        // Header renderers get row -1. With no header renderer the width is 0.
        return r == null ? 0 : r.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, 0).getPreferredSize().width;
    }

    private static final class StripedRenderer implements TableCellRenderer {
        private final TableCellRenderer delegate;

        StripedRenderer(TableCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            Component c = delegate.getTableCellRendererComponent(table, value, selected, focus, row, column);
            // Selected cells keep the delegate's selection colours. Renderer components are
            // reused, so every unselected cell is given a background, even rows as well as odd
            // ones.
            if (!selected) {
                Color bg = table.getBackground();
                Color alt = UIManager.getColor("Table.alternateRowColor");
                if (alt == null) {
                    // Without a theme colour, light themes darken by 12/8/4 per channel, floored
                    // at 0. White becomes (243,247,251).
                    alt = ComponentUtils.isDarkMode(table) ? bg.brighter() : new Color(Math.max(bg.getRed() - 12, 0), Math.max(bg.getGreen() - 8, 0), Math.max(bg.getBlue() - 4, 0));
                }
                c.setBackground(row % 2 == 1 ? alt : bg);
            }
            return c;
        }
    }
}
