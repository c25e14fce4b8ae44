/*
 * Writes each transaction's decoded response body to its chosen file, in the order of the file
 * list, and looks each transaction up in the file-to-transaction map. A progress monitor names
 * each file and can cancel the loop. An existing file prompts Replace All, Replace, Skip or
 * Cancel. Error and nothing-saved messages are handed to invokeLater, so they run on the Swing
 * event thread.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

final class SaveAllTransactionsTask implements Runnable {

    private List files;
    private ProgressMonitor progressMonitor;
    private Map transactionsByFile;
    /**
     * Package-visible so the message tasks can use its source component as their dialog parent.
     */
    final ActionEvent event;
    private SaveTransactionsAction action;

    SaveAllTransactionsTask(SaveTransactionsAction action, List files, ProgressMonitor progressMonitor, Map transactionsByFile, ActionEvent event) {
        this.files = files;
        this.progressMonitor = progressMonitor;
        this.transactionsByFile = transactionsByFile;
        this.event = event;
    }

    @Override
    public final void run() {
        int saved = 0;
        // Set by Replace All, so every later existing file is overwritten without asking.
        boolean everything = false;
        int work = 0;
        try {
            for (Iterator it = files.iterator(); it.hasNext() && !progressMonitor.isCanceled();) {
                File file = (File) it.next();
                Transaction transaction = (Transaction) transactionsByFile.get(file);
                // Counts every file reached, skipped ones included, so progress advances once per
                // file; saved counts only the files written.
                work++;
                progressMonitor.setProgress(work);
                progressMonitor.setNote(transaction.getFileName());
                if (!everything && file.exists()) {
                    int response = ExtendedJOptionPane.showOptionDialog((Component) event.getSource(), "一个文件名为 \"" + file.getAbsolutePath() + "\" 已经存在.", "替换现有文件", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[]{
                            "全部替换", "替换", "跳过", "取消"
                    }, "全部替换", null);
                    // Index 0 is Replace All, 2 is Skip and 3 is Cancel; Replace (1) and any other
                    // result fall through and overwrite this file.
                    if (response == 0) {
                        everything = true;
                    } else if (response == 2) {
                        continue;
                    } else if (response == 3) {
                        break;
                    }
                }
                byte data[] = transaction.getDecodedResponseBody();
                // Creates any missing parent directories so the output stream can open.
                file.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                    fos.flush();
                }
                saved++;
            }

        } catch (IOException ie) {
            // The first write failure ends the whole loop, and the finally block still closes the
            // monitor.
            SwingUtilities.invokeLater(new SaveErrorMessageTask(this, ie));
        } finally {
            progressMonitor.close();
        }
        // Runs whenever nothing was written, including after Skip, Cancel or an error.
        if (saved == 0)
            SwingUtilities.invokeLater(new NoResponseMessageTask(this));
    }

}
