/*
 * Opens a save dialog offering eight export formats and defers the actual writing to a subclass.
 * actionPerformed registers one ExtensionFileFilter per format and passes all of them, with this
 * action, to FilterExportCallback. The callback maps the chosen filter to an exporter and calls
 * doExport. Subclasses choose what is exported and the suggested file name.
 */
package com.xk72.charles.gui.session.actions;

import com.renleto.export.SessionExporter;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public abstract class AbstractExportAction extends AbstractAction
{
    public AbstractExportAction()
    {
    }

    public AbstractExportAction(String name)
    {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ExtensionFileFilter sessionFilter = new ExtensionFileFilter("chls", "Charles会话文件");
        ExtensionFileFilter csvFilter = new ExtensionFileFilter("csv", "逗号分隔文件");
        ExtensionFileFilter traceFilter = new ExtensionFileFilter("trace", "HTTP跟踪文件");
        // The XML summary and XML session filters share the "chlsx" extension, and the two JSON
        // filters share "chlsj". They are told apart only by object identity in
        // FilterExportCallback, so these instances must be the ones passed to it.
        ExtensionFileFilter xmlSummaryFilter = new ExtensionFileFilter("chlsx", "XML摘要文件");
        ExtensionFileFilter xmlSessionFilter = new ExtensionFileFilter("chlsx", "XML会话文件");
        ExtensionFileFilter jsonSummaryFilter = new ExtensionFileFilter("chlsj", "JSON摘要文件");
        ExtensionFileFilter jsonSessionFilter = new ExtensionFileFilter("chlsj", "JSON会话文件");
        ExtensionFileFilter harFilter = new ExtensionFileFilter("har", "HTTP存档");

        JFileChooser fc = FileChooserFactory.createFileChooser();
		// Without the accept-all filter, the selected filter is always one of the eight registered
		// here, each of which the callback recognises.
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(sessionFilter);
        fc.addChoosableFileFilter(csvFilter);
        fc.addChoosableFileFilter(traceFilter);
        fc.addChoosableFileFilter(xmlSummaryFilter);
        fc.addChoosableFileFilter(xmlSessionFilter);
        fc.addChoosableFileFilter(jsonSummaryFilter);
        fc.addChoosableFileFilter(jsonSessionFilter);
        fc.addChoosableFileFilter(harFilter);
        fc.setFileFilter(sessionFilter);
        FileChooserFactory.showSaveDialog(fc, defaultFilename(), new FilterExportCallback(
                this,
                sessionFilter,
                csvFilter,
                traceFilter,
                xmlSummaryFilter,
                xmlSessionFilter,
                jsonSummaryFilter,
                jsonSessionFilter,
                harFilter));
    }

    /**
     * Called by FilterExportCallback with the exporter matching the user's chosen format and the
     * target file.
     */
    public abstract void doExport(SessionExporter exporter, File file) throws IOException;

    /**
     * Suggested file name shown in the save dialog.
     */
    protected abstract String defaultFilename();
}
