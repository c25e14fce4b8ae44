/*
 * Edits recording limits: an overall size limit in MB, an optional cap on recorded requests and an
 * optional cap on WebSocket messages. setPanelConfiguration loads the fields and records whether
 * each cap was on. preSave checks the text, and when a cap is newly turned on it shows an
 * information message unless that key was already warned. getPanelConfiguration writes the values
 * back, using 0 for no request cap and -1 for no message cap.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class RecordingSettingsPanel$LimitsPanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    private static final String LIMIT_TRANSACTIONS_KEY = "recording.limit.transactions";
    private static final String LIMIT_MESSAGES_KEY = "recording.limit.messages";
    final JCheckBox cbLimit = new JCheckBox("限制记录历史");
    /**
     * These flags record whether each cap was on when the configuration was loaded; preSave uses
     * them to warn only when a cap is being switched on.
     */
    private boolean initialLimit = false;
    final JCheckBox cbLimitMessages = new JCheckBox("限制WebSocket事务历史记录");
    private boolean initialLimitMessages = false;
    private final JTextField fLimit = new JTextField(4);
    final JTextField fMaxTransactions = new JTextField(4);
    final JTextField fMaxMessages = new JTextField(4);
    final RecordingSettingsPanel owner;

    public RecordingSettingsPanel$LimitsPanel(RecordingSettingsPanel owner) {
        super(owner, CharlesContext.getInstance().getBundle().getString("settings.recording.limits.name"));
        this.owner = owner;

        setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.limits.help"));

        cbLimit.addItemListener(new RecordingSettingsPanel$LimitsPanel$TransactionLimitListener(this, owner));
        // The fields start with their boxes' current selection state; the item listeners, given
        // this panel and the owner, handle later toggles.
        fMaxTransactions.setEnabled(cbLimit.isSelected());

        cbLimitMessages.addItemListener(new RecordingSettingsPanel$LimitsPanel$MessageLimitListener(this, owner));
        fMaxMessages.setEnabled(cbLimitMessages.isSelected());

        JPanel limitsPanel = new JPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow]"));

        limitsPanel.add(new JLabel("记录大小限制(MB):"));
        limitsPanel.add(fLimit);

        limitsPanel.add(cbLimit, "span,align left");
        limitsPanel.add(new EnableAwareJLabel("最大请求:", fMaxTransactions));
        limitsPanel.add(fMaxTransactions);

        limitsPanel.add(cbLimitMessages, "span,align left");
        limitsPanel.add(new EnableAwareJLabel("最大消息:", fMaxMessages));
        limitsPanel.add(fMaxMessages);

        add(limitsPanel, "pushy 0");
    }

    public boolean preSave() throws SettingsException {

        if (cbLimit.isSelected()) {
            if (fMaxTransactions.getText().length() > 0) {
                // A request cap must be at least 1 because 0 is the stored value for no cap, and
                // empty text fails in the same way.
                if (prefToInt("最大请求数", fMaxTransactions.getText()) <= 0) {
                    throw new SettingsException("最大请求数", "值必须大于0.");
                }
            } else {
                throw new SettingsException("最大请求数", "值必须大于0.");
            }

            if (!initialLimit && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(LIMIT_TRANSACTIONS_KEY)) {
                ExtendedJOptionPane.showMessage(this, "记录限制意味着当达到限制时,旧请求将自动从会话中清除.请确保将限制设置得足够高,这样您就不会意外丢失数据.", "记录限制", JOptionPane.INFORMATION_MESSAGE, new RecordingSettingsPanel$LimitsPanel$TransactionLimitWarning(this));
            }
        }

        // The size limit only goes through prefToInt's own check; no sign or range is enforced
        // here.
        prefToInt("记录大小限制", fLimit.getText());

        if (cbLimitMessages.isSelected()) {
            if (fMaxMessages.getText().length() > 0) {
                // A message cap may be 0, since the no-cap value for messages is -1 rather than 0.
                if (prefToInt("最大WebSocket消息数", fMaxMessages.getText()) < 0) {
                    throw new SettingsException("最大WebSocket消息数", "值必须大于或等于0.");
                }
            } else {
                throw new SettingsException("最大WebSocket消息数", "值必须大于或等于0.");
            }

            if (!initialLimitMessages && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(LIMIT_MESSAGES_KEY)) {
                ExtendedJOptionPane.showMessage(this, "WebSocket事务限制意味着当达到限制时,将自动从事务中清除旧的WebSocket消息. 请确保将限制设置得足够高,这样您就不会意外丢失数据.", "记录限制", JOptionPane.INFORMATION_MESSAGE, new RecordingSettingsPanel$LimitsPanel$MessageLimitWarning(this));
            }
        }

        // Reaching this point means every checked field passed; the information messages do not
        // stop saving.
        return true;
    }

    protected void getPanelConfiguration(RecordingConfiguration config) {
        config.setLimit(prefToIntSafe(fLimit.getText()));

        // An unchecked box or empty text stores 0, meaning no request cap; otherwise the parsed
        // number is stored.
        if (!cbLimit.isSelected() || (fMaxTransactions.getText().length() <= 0)) {
            //noinspection ConstantConditions
            config.setMaxTransactions(0);
        } else {
            //noinspection ConstantConditions
            config.setMaxTransactions(prefToIntSafe(fMaxTransactions.getText()));
        }

        // Here the no-cap value is -1, so an entered 0 is kept as a real cap of zero messages.
        if (!cbLimitMessages.isSelected() || (fMaxMessages.getText().length() <= 0)) {
            //noinspection ConstantConditions
            config.setMaxWebSocketMessages(-1);
        } else {
            //noinspection ConstantConditions
            config.setMaxWebSocketMessages(prefToIntSafe(fMaxMessages.getText()));
        }
    }

    protected void setPanelConfiguration(RecordingConfiguration config) {

        // This is the reverse mapping: a stored -1 unchecks the box and empties the field, while a
        // stored 0 checks the box and shows 0.
        initialLimitMessages = config.getMaxWebSocketMessages() >= 0;
        cbLimitMessages.setSelected(initialLimitMessages);
        //noinspection ConstantConditions
        fMaxMessages.setText(initialLimitMessages ? String.valueOf(config.getMaxWebSocketMessages()) : "");

        fLimit.setText(String.valueOf(config.getLimit()));

        // For requests only a positive value counts as a cap, so a stored 0 loads as unchecked
        // with empty text.
        initialLimit = config.getMaxTransactions() > 0;
        cbLimit.setSelected(initialLimit);
        //noinspection ConstantConditions
        fMaxTransactions.setText(initialLimit ? String.valueOf(config.getMaxTransactions()) : "");
    }
}
