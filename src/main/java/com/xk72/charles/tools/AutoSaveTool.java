/*
 * Periodically exports the proxy's recording session to a file in a chosen directory, using a
 * java.util.Timer whose period in minutes comes from AutoSaveConfiguration. update() is the hub:
 * it applies the enable-on-startup setting once, then either recreates the timer with an
 * AutoSaveTask or cancels it. isActive reports whether the timer field is non-null. Both activate
 * and the settings panel change the configuration and then call update(). saveSession writes with
 * an exporter chosen by its stored key from getExporters, and clears the session after a
 * successful write.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.renleto.export.CsvExporter;
import com.renleto.export.SessionExporter;
import com.renleto.export.HarExporter;
import com.renleto.export.JsonSessionExporter;
import com.renleto.export.JsonSummaryExporter;
import com.renleto.export.SerializedSessionExporter;
import com.renleto.export.TraceExporter;
import com.renleto.export.XmlSessionExporter;
import com.renleto.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class AutoSaveTool extends SettingsPanelTool {
    /**
     * Save periods are held in minutes. Multiplying the int period by this long constant gives a
     * long millisecond value without int overflow; for example, 15 minutes becomes 900000 ms.
     */
    private static final long MILLIS_PER_MINUTE = 60 * 1000;

    /**
     * Non-null exactly while a schedule is running; update() replaces it or clears it.
     */
    private Timer timer;

    /**
     * Set by the first update(), so the enable-on-startup choice overrides the stored enabled flag
     * only once per tool instance.
     */
    private boolean startupHandled;

    public AutoSaveTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.AutoSave.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // The platform menu shortcut key, plus Alt, plus A.
        return KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        return true;
    }

    @Override
    public void activate(boolean activate) {
        EnabledToolConfiguration config = (EnabledToolConfiguration)getConfiguration();
        // Does nothing when the enabled flag already matches the request. Otherwise update()
        // starts or stops the timer to match, and the changed configuration is saved.
        if (config.isToolEnabled() != activate) {
            config.setToolEnabled(activate);
            update();
            context.saveConfig();
        }
    }

    @Override
    public boolean isActive() {
        return timer != null;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return AutoSaveConfiguration.class;
    }

    private static Date nextSaveTime(AutoSaveConfiguration config) {
        // With start-on-multiple, the first save lands on the next minute of the hour that is a
        // multiple of the period, with seconds cleared. With period 15 at 10:37, 37 % 15 = 7, so 8
        // minutes are added, giving 10:45. At exactly 10:30 the remainder is 0, so a full period
        // is added, giving 10:45. Without start-on-multiple, the first save is one full period
        // from now.
        if (config.isStartOnMultiple()) {
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            int minutes = now.get(Calendar.MINUTE);
            int nextIdeal = minutes % config.getSavePeriod();
            now.add(Calendar.MINUTE, config.getSavePeriod() - nextIdeal);
            return now.getTime();
        }

        return new Date(System.currentTimeMillis() + (config.getSavePeriod() * MILLIS_PER_MINUTE));
    }

    void saveSession() {
        Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
        // Does nothing when there is no recording session.
        if (session != null) {
            AutoSaveConfiguration config = (AutoSaveConfiguration)getConfiguration();

            File directory = new File(config.getSavePath());
            if (directory.exists()) {
                SessionExporter exporter = createExporter(config);
                String name = exporter.getFileName();
                File file = new File(directory, name);

                // The file name comes from the exporter. If a file of that name already exists, it
                // is left untouched, this save is skipped and the session is kept.
                if (!file.exists()) {
                    try {
                        // If export throws, the steps below are skipped: the session is not
                        // cleared and only an error is reported.
                        exporter.export(session, file);

                        //
                        // Clear the saved session to free memory
                        //
                        session.clear();

                        System.gc();

                        context.status("自动保存会话.");

                    } catch (IOException e) {
                        context.error("无法自动保存会话: " + e.getMessage());
                    }
                }
            } else {
                // A missing directory turns the tool off through activate(false), which makes
                // update() cancel the timer and saves the disabled setting.
                context.error("自动保存目录不存在.禁用自动保存.");
                activate(false); // Disable
            }
        }
    }

    private SessionExporter createExporter(AutoSaveConfiguration config) {
        // A null key gives the serialized session exporter. Any other key goes through
        // findExporter, which falls back to the first listed option, also the serialized one, for
        // an unknown key.
        if (config.getExporter() == null) {
            return new SerializedSessionExporter();

        } else {
            ExporterOption option = findExporter(config.getExporter());
            if (option != null) {
                return option.createExporter();
            }
        }

        return new SerializedSessionExporter();
    }

    private void scheduleTimer(AutoSaveConfiguration config) {
        // Cancels any previous timer before creating a new one. The first run time is computed as
        // in nextSaveTime, and later runs repeat every period at a fixed rate.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();

        Date time;
        if (config.isStartOnMultiple()) {
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            int minutes = now.get(Calendar.MINUTE);
            int nextIdeal = minutes % config.getSavePeriod();
            now.add(Calendar.MINUTE, config.getSavePeriod() - nextIdeal);
            time = now.getTime();

        } else {
            time = new Date(System.currentTimeMillis() + (config.getSavePeriod() * MILLIS_PER_MINUTE));
        }

        timer.scheduleAtFixedRate(new AutoSaveTask(this), time, config.getSavePeriod() * MILLIS_PER_MINUTE);
    }

    @Override
    public void update() {
        AutoSaveConfiguration config = (AutoSaveConfiguration)getConfiguration();

        if (!startupHandled) {
            startupHandled = true;

            // Handle enabling on startup
            config.setToolEnabled(config.isEnableOnStartup());
        }

        // A zero or negative period is treated like disabled, so the timer is stopped rather than
        // scheduled.
        if (config.isToolEnabled() && config.getSavePeriod() > 0) {
            // Read before the timer is replaced, so onActivated fires only on the change from
            // inactive to active, not on every reschedule.
            boolean wasActive = isActive();

            // Cancelling first keeps a settings change from leaving the old schedule running next
            // to the new one.
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();

            Date time;
            if (config.isStartOnMultiple()) {
                Calendar now = Calendar.getInstance();
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                int minutes = now.get(Calendar.MINUTE);
                // getSavePeriod must be above zero here, or the modulo throws. The timer is only
                // scheduled when the period is above zero.
                int nextIdeal = minutes % config.getSavePeriod();
                now.add(Calendar.MINUTE, config.getSavePeriod() - nextIdeal);
                time = now.getTime();

            } else {
                time = new Date(System.currentTimeMillis() + (config.getSavePeriod() * MILLIS_PER_MINUTE));
            }

            // scheduleAtFixedRate times each run from the first scheduled time, so a late run does
            // not shift the later ones.
            timer.scheduleAtFixedRate(new AutoSaveTask(this), time, config.getSavePeriod() * MILLIS_PER_MINUTE);

            if (!wasActive) {
                onActivated();
            }

        } else {
            // onDeactivated is only sent when a timer was actually running.
            if (isActive()) {
                timer.cancel();
                timer = null;

                onDeactivated();
            }
        }
    }

    static List<ExporterOption> getExporters() {
        // Builds a fresh list on each call. Its order is the combo box order, and its first entry
        // is the fallback for unknown exporter keys; the third argument is the key saved in the
        // configuration.
        ArrayList<ExporterOption> exports = new ArrayList<ExporterOption>();
        exports.add(new ExporterOption(SerializedSessionExporter.class, "Charles会话文件", "serialized"));
        exports.add(new ExporterOption(CsvExporter.class, "逗号分隔文件", "csv"));
        exports.add(new ExporterOption(TraceExporter.class, "HTTP跟踪文件", "trace"));
        exports.add(new ExporterOption(XmlSummaryExporter.class, "XML摘要文件", "xml-summary"));
        exports.add(new ExporterOption(XmlSessionExporter.class, "XML会话文件", "xml"));
        exports.add(new ExporterOption(JsonSummaryExporter.class, "JSON摘要文件", "json-summary"));
        exports.add(new ExporterOption(JsonSessionExporter.class, "JSON会话文件", "json"));
        exports.add(new ExporterOption(HarExporter.class, "HTTP存档", "har"));

        return exports;
    }

    private ExporterOption findExporter(String key) {
        for (ExporterOption option : getExporters()) {
            // Matches on the stored key. A null or unknown key matches nothing here, so the first
            // option is returned rather than null.
            if (option.getKey().equals(key)) {
                return option;
            }
        }

        return getExporters().get(0);
    }

    /**
     * Settings form for the tool. Saved changes reach the tool through configurationUpdated, which
     * calls update() so the timer follows the new values.
     */
    class MySettingsPanel extends EnabledToolSettingsPanel<AutoSaveConfiguration> {
        final JTextField tfPath = new JTextField(20);

        private final JTextField tSavePeriod = new JTextField(5);
        private final JCheckBox bStartOnMultiple = new JCheckBox("从保存间隔的倍数开始");
        private final JCheckBox bEnableOnStartup = new JCheckBox("启动时启用");
        private final JComboBox<ExporterOption> cExporter = new JComboBox<ExporterOption>();

        final AutoSaveTool owner;

        public MySettingsPanel(AutoSaveTool owner, String title) {
            super(title, CharlesContext.getInstance().getBundle().getString("tools.AutoSave.blurb"));

            this.owner = owner;
            setHelp(ctx.getBundle().getString("tools.AutoSave.help"));

            for (ExporterOption option : getExporters()) {
                cExporter.addItem(option);
            }

            JButton bSelect = new JButton("选择…");
            bSelect.addActionListener(new BrowseActionListener(this, owner));

            JPanel panel = new EnableAwareJPanel(FormUtils.createLayout());
            panel.add(new JLabel("保存间隔:"));
            panel.add(tSavePeriod, "split 2");
            panel.add(new JLabel("分钟"), "gap 5,growx");
            panel.add(new JLabel("保存到:"));
            panel.add(tfPath, "split 2,growx");
            panel.add(bSelect);
            panel.add(bEnableOnStartup, "span,left");
            panel.add(bStartOnMultiple, "span,left");

            panel.add(new JLabel("保存类型:"));
            panel.add(cExporter, "grow 0");

            add(panel, "pushy 0");
            pMode.bindTo(panel, false);
        }

        @Override
        public boolean preSave() throws SettingsException {
            // Checks run only when the tool is enabled in the form, so a disabled tool can be
            // saved with an empty path or period. When enabled, the period must parse above 0 and
            // the path must name an existing directory.
            if (pMode.isEnabled()) {
                int savePeriod = prefToInt("保存间隔", tSavePeriod.getText());
                if (savePeriod <= 0) {
                    throw new SettingsException("保存间隔", "期间必须大于0.");
                }

                if (tfPath.getText().length() <= 0) {
                    throw new SettingsException("保存到", "您必须输入保存到路径.");
                }

                File directory = new File(tfPath.getText());
                if (!directory.exists() || !directory.isDirectory()) {
                    throw new SettingsException("保存到", "保存到路径不存在或不是目录.");
                }
            }

            return super.preSave();
        }

        @Override
        protected AutoSaveConfiguration getConfiguration() {
            return (AutoSaveConfiguration)owner.getConfiguration();
        }

        @Override
        protected AutoSaveConfiguration newConfiguration() {
            return new AutoSaveConfiguration();
        }

        @Override
        protected void configurationUpdated() {
            owner.update();
        }

        @Override
        protected void populate(AutoSaveConfiguration config) {
            config.setSavePath(tfPath.getText());
            config.setSavePeriod(prefToIntSafe(tSavePeriod.getText()));
            config.setEnableOnStartup(bEnableOnStartup.isSelected());
            config.setStartOnMultiple(bStartOnMultiple.isSelected());

            ExporterOption exporter = (ExporterOption)cExporter.getSelectedItem();
            // The combo is filled from getExporters, so the stored key is one that findExporter
            // can resolve later.
            config.setExporter(exporter.getKey());
        }

        @Override
        protected void importConfiguration(AutoSaveConfiguration config) {
            bStartOnMultiple.setSelected(config.isStartOnMultiple());
            bEnableOnStartup.setSelected(config.isEnableOnStartup());
            // A period of zero or less is shown as an empty field rather than as a number.
            tSavePeriod.setText((config.getSavePeriod() > 0) ? ("" + config.getSavePeriod()) : "");
            tfPath.setText(config.getSavePath());

            // findExporter maps a missing or unknown key to the first option, so a listed option
            // is selected here.
            cExporter.setSelectedItem(owner.findExporter(config.getExporter()));
        }
    }
}
