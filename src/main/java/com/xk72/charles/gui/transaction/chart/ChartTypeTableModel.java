package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Response bytes by content type, largest first, each a bar against the total.
 */
public class ChartTypeTableModel extends AbstractChartTableModel {
    private static final String[] columnNames = {"类型", "大小"};
    private static final Class<?>[] columnClasses = {String.class, TypeValue.class};
    /**
     * Rows here are content types, not transactions, which is why getRowCount and getValueAt are
     * overridden.
     */
    private final List<Map.Entry<String, Long>> types = new ArrayList<>();
    private long total;
    private final TypeValue value = new TypeValue();

    public ChartTypeTableModel() {
        super(columnNames, columnClasses, 1);
    }

    @Override
    protected void update() {
        // The map keeps types in first-seen order. The stable sort below keeps that order among
        // equal sizes.
        Map<String, Long> sizes = new LinkedHashMap<>();
        total = 0;
        for (Transaction t : transactions) {
            String type = HeaderFormatter.getMimeType(t.getResponseHeader());
            // Responses with no MIME type are summed under "未知".
            sizes.merge(type == null ? "未知" : type, t.getTotalResponseSize(), Long::sum);
            total += t.getTotalResponseSize();
        }
        types.clear();
        types.addAll(sizes.entrySet());
        // Largest first.
        types.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
    }

    @Override
    public int getRowCount() {
        return types.size() + footerRows;
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        if (rowIndex < 0) {
            return null;
        }
        if (rowIndex >= types.size()) {
            return getFooterValueAt(rowIndex - types.size(), colIndex);
        }
        return colIndex == 0 ? types.get(rowIndex).getKey() : value.at(rowIndex);
    }

    @Override
    protected Object getFooterValueAt(int row, int col) {
        // Column 0 holds the label. Other columns hold the total, or null when it is 0.
        return col == 0 ? "总大小" : total == 0 ? null : formatter.formatSize(total);
    }

    final class TypeValue extends ChartValue {
        @Override
        double getLength() {
            // 300 bytes of a 1200-byte total gives 0.25. A zero total gives no bar.
            return total == 0 ? 0 : (double) types.get(row).getValue() / total;
        }

        @Override
        String getLabel() {
            long size = types.get(row).getValue();
            return formatter.formatSize(size) + " (" + formatter.formatPercent(total == 0 ? 0 : (double) size / total) + ")";
        }
    }
}
