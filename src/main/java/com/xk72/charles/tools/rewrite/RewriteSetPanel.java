/*
 * Edits one RewriteSet through a name field, a hosts table and a reorderable rules table. The
 * rules table model is built over set.getRules(), and openRuleDialog edits a single rule in a
 * sub-dialog whose listener gets the rule and its row index. The name field and the rules table
 * also report changes through listeners that hold this panel. save() then writes the name and the
 * host patterns back into the set.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UpDownTablePanel;
import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;


import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * 重写集合编辑器
 */
class RewriteSetPanel extends SettingsPanel {

    private final RewriteSet set;
    final JTextField nameField = new JTextField();
    private final LocationsTableHelper hostsTable;
    final RewriteSetPanel$RewriteRulesTableModel rulesTableModel;

    public RewriteSetPanel(RewriteSet set) {
        super("重写集");
        this.set = set;

        // Name
        nameField.setText(set.getName());
        nameField.getDocument().addDocumentListener(new NameFieldListener(this, set));

        // Rules
        this.rulesTableModel = new RewriteSetPanel$RewriteRulesTableModel(this, set.getRules());
        EditableTablePanel panel = new UpDownTablePanel<>(rulesTableModel);

        panel.getTable().setShowGrid(false);
        panel.getTable().setRowSelectionAllowed(true);
        // The checkbox column is capped at 30 and the type column at 60, so the action description
        // gets the remaining width.
        panel.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
        panel.getTable().getColumnModel().getColumn(1).setMaxWidth(60);
        panel.addTableListener(new RulesTableListener(this));

        // Init panel
        setLayout(FormUtils.createDefaultLayout());

        add(new JLabel("名称:"), "label");
        add(nameField);

        // Hosts
        hostsTable = new LocationsTableHelper(set.getHosts().getLocationPatterns());
        // Components go into the form in the order they are added, so the hosts table sits above
        // the rules table.
        hostsTable.addTo(this, "span,grow");

        // Rules
        panel.addTo(this, "span,grow");
    }

    void openRuleDialog(RewriteRule rule, int index) {
        RewriteRulePanel panel = new RewriteRulePanel();
        panel.setRule(rule);

        SettingsDialog$SubSettingsDialog dialog = new SettingsDialog$SubSettingsDialog(this, "重写规则", panel);
        dialog.addChangeListener(new RuleDialogListener(this, index, rule));
        // The dialog is non-modal, so the settings window stays usable while a rule is open.
        dialog.setModal(false);
        dialog.setVisible(true);
    }

    @Override
    public boolean save() {
        // Commits any host cell still being typed, so that getRows() below includes it.
        TableUtils.stopEditing(hostsTable.getTable());

        set.setName(nameField.getText());
        // The set's hosts are replaced by a new configuration built from the table rows, not
        // updated in place.
        set.setHosts(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));

        return true;
    }

	/**
	 * Shows the editor on an empty set for manual testing.
	 */
	private static void showTestWindow() {
		new RewriteSetPanel(new RewriteSet()).test();
	}
}
