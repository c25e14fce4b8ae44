package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/** A window of the main frame showing one table; saving writes the shown rows as tab-separated text. */
public abstract class JTableFrame extends SavableJPanel {
    protected final JTable table;

    protected JTableFrame(String title) {
        super(title);
        // Runs during this constructor, before subclass field initializers, so makeTable must not
        // depend on subclass fields.
        table = makeTable();
        JScrollPane scroll = new JScrollPane(table);
        UIUtils.applyStyle(scroll);
        add(scroll, BorderLayout.CENTER);
    }

    protected abstract JTable makeTable();

    public JTable getTable() {
        return table;
    }

    @Override
    public Component getInitialFocusComponent() {
        return table;
    }

    @Override
    protected void saveToFile(File file) throws IOException {
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                out.print((c > 0 ? "\t" : "") + table.getColumnName(c));
            }
            out.println();
            for (int r = 0; r < table.getRowCount(); r++) {
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Object v = table.getValueAt(r, c);
                    out.print((c > 0 ? "\t" : "") + (v == null ? "" : v));
                }
                out.println();
            }
        }
    }
}
