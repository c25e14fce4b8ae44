/*
 * Builds a resizable dialog where the user switches, renames, adds and removes profiles in an
 * editable table backed by ProfilesDialog$ProfilesTableModel. A description of how profiles behave
 * is shown with the table. Editing happens in the name column, and Escape closes the dialog.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.DismissDialogAction;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.table.TableRowSorter;

public class ProfilesDialog extends PackAwareJDialog {
    /**
     * Set at declaration, so it already exists when the constructor creates the table model, whose
     * refresh reads it.
     */
    final CharlesContext ctx = CharlesContext.getInstance();

    public ProfilesDialog(Frame owner, String title) {
        super(owner, title);

        getContentPane().setLayout(FormUtils.createDialogLayout());
        JPanel tablePanel = new JPanel(FormUtils.createFormLayout());
        getContentPane().add(tablePanel, "push, grow");

        ProfilesDialog$ProfilesTableModel tableModel = new ProfilesDialog$ProfilesTableModel(this);
        EditableTablePanel<String> profilesTable = new EditableTablePanel<String>(tableModel, new ProfilesTableBehavior(this), new TableRowSorter<ProfilesDialog$ProfilesTableModel>(tableModel));
        // Column 1 is the name column; the model blocks editing it for the default profile.
        profilesTable.setEditColumn(1);
        profilesTable.setDescription(
                "配置文件包含所有配置设置的完整副本.\n" +
                        "\n" +
                        "每次更改当前设置时,都会更新当前活动的配置文件.\n" +
                        "\n" +
                        "更改活动配置文件时,所有设置都将恢复为上次使用该配置文件时的状态.\n"
        );
        profilesTable.addTo(tablePanel);

        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        getRootPane().getActionMap().put("escape", new DismissDialogAction(this));
        setResizable(true);
        pack();
        setLocationRelativeTo(getOwner());
        // finishSetup runs last, after the dialog has been packed and positioned.
        profilesTable.finishSetup();
    }

    private void close() {
        dispose();
    }
}
