package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.FileChooserDelegate;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

/** Writes the chart table, as drawn, to the chosen file as a JPEG. */
class ChartExportCallback implements FileChooserDelegate {
    private final ChartJTable table;

    ChartExportCallback(ChartJTable table) {
        this.table = table;
    }

    @Override
    public FileFilter getDefaultFilter() {
        return null;
    }

    @Override
    public File getCurrentDirectory() {
        return null;
    }

    @Override
    public void onSelectionChanged(File file) {
    }

    /**
     * "chart" becomes "chart.jpg". "A.JPEG" is kept, because the check ignores case.
     */
    @Override
    public File normalizeFile(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") ? file : new File(file.getPath() + ".jpg");
    }

    @Override
    public void export(File file, FileFilter selectedFilter) throws IOException {
        // ImageIO.write returns false when it has no writer for the format. That is reported as an
        // error instead of silently writing nothing.
        if (!ImageIO.write(table.renderImage(), "jpg", file)) {
            throw new IOException("没有可用的JPEG写入器");
        }
    }
}
