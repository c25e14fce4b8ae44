/*
 * Edits sequence-view options: auto-scroll, whether filtering uses regular expressions, and a
 * maximum row count. The constructor loads each value from the UserInterfaceConfiguration, and
 * save writes it back.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SequenceSettingsPanel extends SettingsPanel {

    private final JCheckBox autoScroll;
    private final JCheckBox filterRegex;
    /**
     * An empty field stands for a stored value of 0.
     */
    private final JTextField maxTransactions;

    public SequenceSettingsPanel() {
        super("序列");

        final MigLayout layout = FormUtils.createLayout(300);
        setLayout(layout);

        autoScroll = new JCheckBox("自动滚动");
        filterRegex = new JCheckBox("过滤使用正则表达式");
        maxTransactions = new JTextField(5);

        final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();

        autoScroll.setSelected(uiConfig.isAutoScroll());
        filterRegex.setSelected(uiConfig.getBooleanProperty("sequence.filterRegex", false));
        final int maxTransactionsValue = uiConfig.getIntProperty("sequence.maxTransactions", 0);
        // Stored values of 0 or below are shown as an empty field.
        maxTransactions.setText(maxTransactionsValue > 0 ? maxTransactionsValue + "" : "");

        // If java.util.regex.Pattern cannot be loaded, the regex option is disabled and unticked,
        // so save then stores false.
        try {
            Class.forName("java.util.regex.Pattern");
        } catch (ClassNotFoundException e) {
            filterRegex.setEnabled(false);
            filterRegex.setSelected(false);
        }

        final JPanel panel = new JPanel(FormUtils.createDefaultLayout());
        // span with skip leaves the first column empty, so the check boxes line up with the input
        // column below.
        panel.add(autoScroll, "span, skip");
        panel.add(filterRegex, "span, skip");
        panel.add(new JLabel("最大行数:"));

        panel.add(maxTransactions);
        add(panel);
    }

    @Override
    public boolean save() {
        final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();

        uiConfig.setAutoScroll(autoScroll.isSelected());
        uiConfig.setBooleanProperty("sequence.filterRegex", filterRegex.isSelected());

        // Empty text stores 0. Text that does not parse, such as "abc", throws
        // NumberFormatException and leaves the stored value unchanged. A negative value such as
        // "-5" is stored, then shown as empty the next time the panel loads.
        if (maxTransactions.getText().length() > 0) {
            try {
                uiConfig.setIntProperty("sequence.maxTransactions", Integer.parseInt(maxTransactions.getText()));
            } catch (NumberFormatException e) {
                // ignore
            }
        } else {
            uiConfig.setIntProperty("sequence.maxTransactions", 0);
        }

        return true;
    }
}
