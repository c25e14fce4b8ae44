package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserDelegate;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.filechooser.FileFilter;

/**
 * Saves decoded response bodies: one transaction to a file chosen, several into a folder chosen,
 * each under host/path as in its URL.
 */
public class SaveTransactionsAction extends AbstractAction {
    /**
     * The nodes as given; transactions are collected from them only when the action runs.
     */
    private final ModelNode[] nodes;

    public SaveTransactionsAction(ModelNode[] nodes) {
        super("保存所有响应…");
        this.nodes = nodes;
    }

    public SaveTransactionsAction(Transaction transaction) {
        super("保存响应…");
        this.nodes = new ModelNode[]{transaction};
    }

    /**
     * A single Transaction node gets a save-file dialog. Anything else gets a folder dialog, with
     * one file per distinct host, port and path.
     */
    public void actionPerformed(ActionEvent e) {
        List<Transaction> transactions = new ArrayList<>();
        // Only transactions with a response body are kept. If none remain, a message is shown
        // instead of a dialog.
        for (Transaction t : new NodeCollector().collect(nodes)) {
            if (t.hasResponseBody()) {
                transactions.add(t);
            }
        }
        // The dialog parent is the event's source component, or null when there is no event or the
        // source is not a component.
        Component parent = e != null && e.getSource() instanceof Component ? (Component) e.getSource() : null;
        if (transactions.isEmpty()) {
            ExtendedJOptionPane.showMessage(parent, "未找到要保存的响应.", (String) getValue(NAME), JOptionPane.INFORMATION_MESSAGE);
        } else if (nodes.length == 1 && nodes[0] instanceof Transaction) {
            Transaction t = transactions.get(0);
            // The suggested name is the last path segment, or "index.html" when the path is null
            // or ends with "/".
            String name = t.getPath() == null || t.getPath().endsWith("/") ? "index.html" : new File(t.getPath()).getName();
            FileChooserFactory.showSaveDialog(FileChooserFactory.createFileChooser(), name, new FileChooserDelegate() {
                public FileFilter getDefaultFilter() {
                    return null;
                }

                public File getCurrentDirectory() {
                    return null;
                }

                public void onSelectionChanged(File file) {
                }

                public File normalizeFile(File file) {
                    return file;
                }

                public void export(File file, FileFilter selectedFilter) throws IOException {
                    // This writes the decoded body and replaces any existing file content.
                    Files.write(file.toPath(), t.getDecodedResponseBody());
                }
            });
        } else {
            JFileChooser chooser = FileChooserFactory.createFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("选择保存响应的文件夹");
            // Cancelling, or confirming without a folder, saves nothing.
            if (chooser.showDialog(parent, "保存") != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return;
            }
            File dir = chooser.getSelectedFile();
            // `files` keeps the order of first appearance, and `byFile` gives the transaction to
            // write to each file.
            List<File> files = new ArrayList<>();
            Map<File, Transaction> byFile = new HashMap<>();
            for (Transaction t : transactions) {
                // "/a/" becomes "/a/index.html", a null path becomes "/index.html", and "/a/b.js"
                // is kept as it is.
                String path = t.getPath() == null || t.getPath().endsWith("/") ? (t.getPath() == null ? "/" : t.getPath()) + "index.html" : t.getPath();
                // The leading "/" is dropped so the path resolves under the host folder. For
                // example, host "h" with port 8080 and path "/a/b.js" gives dir/h_8080/a/b.js. A
                // port of 0 or less adds no suffix.
                File file = new File(new File(dir, t.getHost() + (t.getPort() > 0 ? "_" + t.getPort() : "")), path.substring(1));
                // the first response for a URL wins
                if (byFile.putIfAbsent(file, t) == null) {
                    files.add(file);
                }
            }
            // The monitor counts distinct files, not transactions, so duplicate URLs do not
            // inflate the total.
            ProgressMonitor monitor = new ProgressMonitor(parent, "正在保存响应", "", 0, files.size());
            // The writes run on a new thread, so this method returns while the monitor tracks
            // progress.
            new Thread(new SaveAllTransactionsTask(this, files, monitor, byFile, e), "保存响应").start();
        }
    }
}
