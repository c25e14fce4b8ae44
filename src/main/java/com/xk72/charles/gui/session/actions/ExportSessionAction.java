/*
 * Exports a whole session to the file and format chosen in the save dialog, suggesting the name
 * given at construction.
 */
package com.xk72.charles.gui.session.actions;

import com.renleto.export.SessionExporter;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public class ExportSessionAction extends AbstractExportAction
{
    private final Session session;
    private final String defaultFileName;

    public ExportSessionAction(Session session, String defaultFileName)
    {
        this.session = session;
        this.defaultFileName = defaultFileName;
    }

    @Override
    public void doExport(SessionExporter exporter, File outFile) throws IOException
    {
        // The exporter was picked by FilterExportCallback from the selected format.
        exporter.export(session, outFile);
    }

    @Override
    protected String defaultFilename()
    {
        // A null name falls back to "无标题".
        if (defaultFileName != null)
            return defaultFileName;
        else return "无标题";
    }
}
