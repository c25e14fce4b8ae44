package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.EditableTablePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** The list of rule sets, with duplicate, and import and export of sets as XML files. */
final class SetsTable extends EditableTablePanel<RewriteSet> {
    private final RewriteTool$MySettingsPanel panel;
    private final RewriteTool$MySettingsPanel$RewriteSetsTableModel sets;

    SetsTable(RewriteTool$MySettingsPanel panel, RewriteTool$MySettingsPanel$RewriteSetsTableModel sets, RewriteTool tool) {
        super(sets);
        this.panel = panel;
        this.sets = sets;
    }

    @Override
    protected void duplicateRow(int row) {
        RewriteSet copy = sets.getSetAt(row).deepClone();
        // The copy's name gets " 副本" appended so the two sets can be told apart.
        copy.setName(copy.getName() + " 副本");
        sets.addRow(copy);
    }

    @Override
    protected void importRows() {
        JFileChooser chooser = RewriteTool.createXmlFileChooser();
        if (chooser.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // null means the file could not be read; nothing is added then.
        RewriteSet[] loaded = RewriteTool.loadSets(chooser.getSelectedFile());
        if (loaded == null) {
            JOptionPane.showMessageDialog(panel, "无法读取重写集文件.", "导入", JOptionPane.ERROR_MESSAGE);
            return;
        }
        for (RewriteSet set : loaded) {
            for (RewriteRule rule : set.getRules()) {
                // Each rule's init runs before its set joins the table.
                rule.init();
            }
            sets.addRow(set);
        }
    }

    /** Exports the selected sets, or all of them when none is selected. */
    @Override
    protected void exportRows() {
        List<RewriteSet> chosen = new ArrayList<>();
        for (int row : getTable().getSelectedRows()) {
            // Selected view rows are turned into model indexes before the sets are looked up.
            chosen.add(sets.getSetAt(getTable().convertRowIndexToModel(row)));
        }
        if (chosen.isEmpty()) {
            chosen.addAll(sets.getRows());
        }
        JFileChooser chooser = RewriteTool.createXmlFileChooser();
        if (chooser.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // Only a name with no dot at all gets ".xml"; "rules.v2" is kept as it is.
        if (!file.getName().contains(".")) {
            file = new File(file.getPath() + ".xml");
        }
        // A failed write is reported in a dialog; the chosen sets stay in the table.
        if (!RewriteTool.saveSets(chosen.toArray(new RewriteSet[0]), file)) {
            JOptionPane.showMessageDialog(panel, "无法写入重写集文件.", "导出", JOptionPane.ERROR_MESSAGE);
        }
    }
}
