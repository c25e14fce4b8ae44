package com.xk72.charles.gui.transaction.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a ChartValue as a bar with its label; the bar keeps {@code labelWidth} pixels free on the
 * right for the label. Other values (footer text) are drawn as text.
 */
public class DefaultChartTableCellRenderer extends DefaultTableCellRenderer {
    private static final Color BAR = new Color(0x6f9fd8);
    private final int labelWidth;
    private ChartValue value;
    private double start, length;

    public DefaultChartTableCellRenderer() {
        this(80);
    }

    public DefaultChartTableCellRenderer(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object v, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, v, isSelected, hasFocus, row, column);
        value = v instanceof ChartValue ? (ChartValue) v : null;
        if (value != null) {
            // the model hands out one instance per column, so read what is needed now
            start = Math.max(0, Math.min(1, value.getStart()));
            // The start is kept in [0, 1] and the length is kept so that start plus length never
            // passes 1.
            length = Math.max(0, Math.min(1 - start, value.getLength()));
            setText(value.getLabel());
            setHorizontalAlignment(RIGHT);
        } else {
            setHorizontalAlignment(LEFT);
        }
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (value != null) {
            // A 500 px cell with labelWidth 80 leaves 416 px for the bar. A start of 0.5 then
            // draws the bar at x = 2 + 208 = 210.
            int barSpace = Math.max(0, getWidth() - labelWidth - 4);
            int x = 2 + (int) (start * barSpace);
            // The bar is at least 1 px wide, so zero-length values still show a mark.
            int w = Math.max(1, (int) (length * barSpace));
            // Background and bar are painted here. The label is then drawn non-opaque so that it
            // does not clear the bar, and opacity is restored afterwards.
            setOpaque(true);
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(BAR);
            g.fillRect(x, 3, w, getHeight() - 6);
            setOpaque(false);
            super.paintComponent(g);
            setOpaque(true);
        } else {
            super.paintComponent(g);
        }
    }
}
