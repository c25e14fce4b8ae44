package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The layout of the structure and sequence views: the item index is the stored layout value.
 */
public class UserInterfaceSettingsPanel extends SettingsPanel {
    private final JComboBox<String> cStructureLayout = new JComboBox<>(new String[]{"左右分栏", "上下分栏"});
    private final JComboBox<String> cSequenceLayout = new JComboBox<>(new String[]{"左右分栏 (树)", "上下分栏 (表格)"});

    public UserInterfaceSettingsPanel() {
        super("用户界面");
        setLayout(FormUtils.createLayout());
        // Read once here, so values stored elsewhere after construction are not shown.
        UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        // Any stored value other than 0 shows as the second item, so setSelectedIndex never gets
        // an out-of-range index.
        cStructureLayout.setSelectedIndex(ui.getSessionNavStructureLayout() == 0 ? 0 : 1);
        cSequenceLayout.setSelectedIndex(ui.getSessionNavSequenceLayout() == 0 ? 0 : 1);
        add(new JLabel("结构视图:"));
        add(cStructureLayout);
        add(new JLabel("序列视图:"));
        add(cSequenceLayout);
    }

    @Override
    public boolean save() {
        UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        // The index is stored as is: 0 for the first item, 1 for the second. Item order must match
        // the stored values.
        ui.setSessionNavStructureLayout(cStructureLayout.getSelectedIndex());
        ui.setSessionNavSequenceLayout(cSequenceLayout.getSelectedIndex());
        return true;
    }
}
