/*
 * Maps the file filter chosen in the save dialog to the matching SessionExporter and passes it,
 * with the chosen file, to the export action. The delegate hooks other than export add nothing: no
 * default filter, no starting directory, no reaction to selection changes, and the file is
 * returned unchanged. The filters must be the same instances that were registered with the file
 * chooser, since matching is by reference.
 */
package com.xk72.charles.gui.session.actions;

import com.renleto.export.CsvExporter;
import com.renleto.export.SessionExporter;
import com.renleto.export.HarExporter;
import com.renleto.export.JsonSessionExporter;
import com.renleto.export.JsonSummaryExporter;
import com.renleto.export.SerializedSessionExporter;
import com.renleto.export.TraceExporter;
import com.renleto.export.XmlSessionExporter;
import com.renleto.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.FileChooserDelegate;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

final class FilterExportCallback implements FileChooserDelegate
{
    /**
     * Held only for identity comparison in export.
     */
    private ExtensionFileFilter sessionFilter;
    private ExtensionFileFilter csvFilter;
    private ExtensionFileFilter traceFilter;
    private ExtensionFileFilter xmlSummaryFilter, xmlSessionFilter;
    private ExtensionFileFilter jsonSummaryFilter, jsonSessionFilter;
    private ExtensionFileFilter harFilter;
    private AbstractExportAction exportAction;

    FilterExportCallback(AbstractExportAction exportAction, ExtensionFileFilter sessionFilter, ExtensionFileFilter csvFilter, ExtensionFileFilter traceFilter, ExtensionFileFilter xmlSummaryFilter, ExtensionFileFilter xmlSessionFilter, ExtensionFileFilter jsonSummaryFilter, ExtensionFileFilter jsonSessionFilter, ExtensionFileFilter harFilter)
    {
        this.exportAction = exportAction;
        this.sessionFilter = sessionFilter;
        this.csvFilter = csvFilter;
        this.traceFilter = traceFilter;
        this.xmlSummaryFilter = xmlSummaryFilter;
        this.xmlSessionFilter = xmlSessionFilter;
        this.jsonSummaryFilter = jsonSummaryFilter;
        this.jsonSessionFilter = jsonSessionFilter;
        this.harFilter = harFilter;
    }

    @Override
    public final FileFilter getDefaultFilter()
    {
        // Returning null adds no default filter here; AbstractExportAction already sets the
        // session filter on the chooser.
        return null;
    }

    @Override
    public final File getCurrentDirectory()
    {
        return null;
    }

    @Override
    public final void onSelectionChanged(File file)
    {
    }

    @Override
    public final File normalizeFile(File file)
    {
        // The chosen file is used as is, with no extension added.
        return file;
    }

    @Override
    public final void export(File file, FileFilter selectedFilter) throws IOException
    {
        final SessionExporter exporter;
        // Filters are compared with ==, because the XML and JSON pairs share an extension and
        // differ only as instances.
        if (selectedFilter == sessionFilter)
            exporter = new SerializedSessionExporter();
        else if (selectedFilter == csvFilter)
            exporter = new CsvExporter();
        else if (selectedFilter == traceFilter)
            exporter = new TraceExporter();
        else if (selectedFilter == xmlSummaryFilter)
            exporter = new XmlSummaryExporter();
        else if (selectedFilter == xmlSessionFilter)
            exporter = new XmlSessionExporter();
        else if (selectedFilter == jsonSummaryFilter)
            exporter = new JsonSummaryExporter();
        else if (selectedFilter == jsonSessionFilter)
            exporter = new JsonSessionExporter();
        else if (selectedFilter == harFilter)
            exporter = new HarExporter();
        else throw new IOException("未知导出类型: " + selectedFilter);

        exportAction.doExport(exporter, file);
    }
}
