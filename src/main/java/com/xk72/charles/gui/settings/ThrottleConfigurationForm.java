/*
 * Builds the throttle form: a preset combo box, ten text fields for bandwidth, utilisation,
 * latency, MTU, reliability, stability and the quality range, and add and delete preset buttons,
 * laid out with MigLayout. showSettings copies a setting into the fields, and collectSettings or
 * buildSetting parse them back with range checks through the settings panel. syncPresetSelection
 * then selects the preset that matches the parsed values, or clears the selection. The updating
 * flag is set both while fields are filled and while the selection is synced, and it is shared
 * with the listeners built here.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.EnableAwareJPanel;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class ThrottleConfigurationForm {
   final ThrottleSettingsPanel settingsPanel;
   // Set while fields are being filled programmatically so listeners do not react
   boolean updating;
   private final JPanel panel;
   private final JTextField downloadBandwidthField;
   private final JTextField uploadBandwidthField;
   private final JTextField downloadUtilisationField;
   private final JTextField uploadUtilisationField;
   private final JTextField latencyField;
   private final JTextField reliabilityField;
   private final JTextField mtuField;
   private final JTextField stabilityField;
   private final JTextField lowQualityField;
   private final JTextField highQualityField;
   private final JButton deletePresetButton;
   final JButton addPresetButton;
   final JComboBox<ThrottlingConfiguration$ThrottlePreset> presetComboBox;

   public ThrottleConfigurationForm(ThrottleSettingsPanel settingsPanel) {
      this.settingsPanel = settingsPanel;
      this.downloadBandwidthField = new JTextField(7);
      this.uploadBandwidthField = new JTextField(7);
      this.downloadUtilisationField = new JTextField(7);
      this.uploadUtilisationField = new JTextField(7);
      this.latencyField = new JTextField(7);
      this.reliabilityField = new JTextField(7);
      this.mtuField = new JTextField(7);
      this.stabilityField = new JTextField(7);
      // The two quality fields are narrower because they sit side by side in one cell as a
      // low–high range.
      this.lowQualityField = new JTextField(3);
      this.highQualityField = new JTextField(3);
      this.presetComboBox = new JComboBox<>();
      // The listeners are attached before any text is set, so every later setText from
      // showSettings fires them; that is why updating is raised around programmatic fills.
      this.presetComboBox.addItemListener(new PresetSelectionListener(this, settingsPanel));
      // One listener instance watches all ten documents, so an edit in any field gets the same
      // handling.
      SettingsFieldChangeListener fieldListener = new SettingsFieldChangeListener(this, settingsPanel);
      this.downloadBandwidthField.getDocument().addDocumentListener(fieldListener);
      this.downloadUtilisationField.getDocument().addDocumentListener(fieldListener);
      this.uploadBandwidthField.getDocument().addDocumentListener(fieldListener);
      this.uploadUtilisationField.getDocument().addDocumentListener(fieldListener);
      this.latencyField.getDocument().addDocumentListener(fieldListener);
      this.reliabilityField.getDocument().addDocumentListener(fieldListener);
      this.mtuField.getDocument().addDocumentListener(fieldListener);
      this.stabilityField.getDocument().addDocumentListener(fieldListener);
      this.lowQualityField.getDocument().addDocumentListener(fieldListener);
      this.highQualityField.getDocument().addDocumentListener(fieldListener);
      this.addPresetButton = new JButton("添加预设");
      this.addPresetButton.addActionListener(new AddPresetAction(this, settingsPanel));
      this.deletePresetButton = new JButton("删除预设");
      this.deletePresetButton.addActionListener(new ThrottleSettingsPanel.DeletePresetListener(this, settingsPanel));
      // Three columns (label, download value, upload value); the "wrap" constraint ends a row
      // after three cells unless a component asks to wrap sooner.
      this.panel = new EnableAwareJPanel(new MigLayout("wrap,fillx,ins 0", "[label][fill][fill]"));
      EnableAwareJLabel presetLabel;
      (presetLabel = new EnableAwareJLabel("节流阀预设:", this.presetComboBox)).setToolTipText("根据预设的连接特性设置节流阀配置.");
      this.panel.add(presetLabel);
      this.panel.add(this.presetComboBox, "span");
      // "skip" leaves the label column empty, so the Download and Upload headers sit over the two
      // value columns.
      this.panel.add(new EnableAwareJLabel("下载", this.downloadBandwidthField), "skip");
      this.panel.add(new EnableAwareJLabel("上传", this.uploadBandwidthField));
      this.panel.add(new EnableAwareJLabel("带宽(kbps):", this.downloadBandwidthField));
      this.panel.add(this.downloadBandwidthField);
      this.panel.add(this.uploadBandwidthField);
      this.panel.add(new EnableAwareJLabel("利用率 (%):", this.downloadUtilisationField));
      this.panel.add(this.downloadUtilisationField);
      this.panel.add(this.uploadUtilisationField);
      this.panel.add(new EnableAwareJLabel("往返延迟(毫秒):", this.latencyField));
      this.panel.add(this.latencyField, "wrap");
      this.panel.add(new EnableAwareJLabel("MTU (bytes):", this.mtuField));
      this.panel.add(this.mtuField, "wrap");
      this.panel.add(new EnableAwareJLabel("可靠性 (%):", "连接可能完全失败", this.reliabilityField));
      this.panel.add(this.reliabilityField, "wrap");
      this.panel.add(new EnableAwareJLabel("稳定性 (%):", "连接可能不稳定", this.stabilityField));
      this.panel.add(this.stabilityField, "wrap");
      this.panel.add(new EnableAwareJLabel("不稳定质量范围 (%):", "不稳定连接的质量范围", this.lowQualityField));
      // "split 2" puts the low and high fields into one cell, giving a range on a single row.
      this.panel.add(this.lowQualityField, "split 2");
      this.panel.add(this.highQualityField, "wrap");
      // "split 2" with "span" keeps both buttons in one cell across all columns and centres them;
      // "wmin button" applies MigLayout's minimum button width.
      this.panel.add(this.addPresetButton, "split 2, span, center, wmin button");
      this.panel.add(this.deletePresetButton, "wmin button");
      // At construction the combo box is empty and its selection is null, so an enabled panel
      // starts with add enabled and delete disabled.
      this.updateButtonStates();
   }

   /**
    * Replaces all items with the built-in PRESETS, so any presets added earlier through addPreset
    * are dropped.
    */
   public final void populatePresets() {
      this.presetComboBox.removeAllItems();
      ThrottlingConfiguration$PermanentThrottlePreset[] presets = ThrottlingConfiguration.PRESETS;
      ThrottlingConfiguration$PermanentThrottlePreset[] presetArray = presets;
      int length = presets.length;

      for(int i = 0; i < length; ++i) {
         ThrottlingConfiguration$PermanentThrottlePreset preset = presetArray[i];
         this.presetComboBox.addItem(preset);
      }

      // Setting the row count to the item count lets the popup list every preset without
      // scrolling; addPreset and removePreset keep this in step.
      this.presetComboBox.setMaximumRowCount(this.presetComboBox.getItemCount());
   }

   public final void addPreset(ThrottlingConfiguration$ThrottlePreset preset) {
      this.presetComboBox.addItem(preset);
      this.presetComboBox.setMaximumRowCount(this.presetComboBox.getItemCount());
   }

   public final void removePreset(Object preset) {
      this.presetComboBox.removeItem(preset);
      this.presetComboBox.setMaximumRowCount(this.presetComboBox.getItemCount());
   }

   public final JPanel getPanel() {
      return this.panel;
   }

   public final void showSettings(ThrottlingConfiguration$ThrottleSetting setting) {
      // updating stays true across all ten setText calls so document listeners can tell the edits
      // are programmatic; the finally block clears it even if a getter throws.
      this.updating = true;

      try {
         ThrottlingConfiguration$ThrottleSetting current = setting;
         ThrottleConfigurationForm form = this;
         // The bandwidths are formatted through access$800 on the settings panel; the other values
         // use plain string concatenation.
         form.downloadBandwidthField.setText(ThrottleSettingsPanel.access$800(form.settingsPanel, current.getBandwidthDown()));
         form.uploadBandwidthField.setText(ThrottleSettingsPanel.access$800(form.settingsPanel, current.getBandwidthUp()));
         form.downloadUtilisationField.setText(current.getUtilisationDown() + "");
         form.uploadUtilisationField.setText(current.getUtilisationUp() + "");
         form.latencyField.setText(current.getLatency() + "");
         form.reliabilityField.setText(current.getReliability() + "");
         form.mtuField.setText(current.getMtu() + "");
         form.stabilityField.setText(current.getStability() + "");
         form.lowQualityField.setText(current.getLowQuality() + "");
         form.highQualityField.setText(current.getHighQuality() + "");
      } finally {
         this.updating = false;
      }

      // Called only after updating is cleared, because syncPresetSelection returns at once while
      // updating is true.
      this.syncPresetSelection();
   }

   /**
    * Copies the same fields as showSettings but neither raises updating nor syncs the preset, so
    * listeners see these edits as ordinary changes.
    */
   private void fillFields(ThrottlingConfiguration$ThrottleSetting setting) {
      this.downloadBandwidthField.setText(ThrottleSettingsPanel.access$800(this.settingsPanel, setting.getBandwidthDown()));
      this.uploadBandwidthField.setText(ThrottleSettingsPanel.access$800(this.settingsPanel, setting.getBandwidthUp()));
      this.downloadUtilisationField.setText(setting.getUtilisationDown() + "");
      this.uploadUtilisationField.setText(setting.getUtilisationUp() + "");
      this.latencyField.setText(setting.getLatency() + "");
      this.reliabilityField.setText(setting.getReliability() + "");
      this.mtuField.setText(setting.getMtu() + "");
      this.stabilityField.setText(setting.getStability() + "");
      this.lowQualityField.setText(setting.getLowQuality() + "");
      this.highQualityField.setText(setting.getHighQuality() + "");
   }

   /**
    * Parses into a new setting; a SettingsException from any field propagates, so no partly filled
    * setting is returned.
    */
   public final ThrottlingConfiguration$ThrottleSetting buildSetting() throws SettingsException {
      ThrottlingConfiguration$ThrottleSetting setting = new ThrottlingConfiguration$ThrottleSetting();
      this.collectSettings(setting);
      return setting;
   }

   /**
    * Fields are parsed in order and the first failure throws, leaving the fields parsed before it
    * already applied to the given setting. The bounds passed are 0–100 for percentages and 0 to
    * Integer.MAX_VALUE for latency and MTU.
    */
   final void collectSettings(ThrottlingConfiguration$ThrottleSetting setting) throws SettingsException {
      setting.setBandwidthDown(this.settingsPanel.prefToDouble("下载带宽", this.downloadBandwidthField.getText(), true));
      setting.setBandwidthUp(this.settingsPanel.prefToDouble("上传带宽", this.uploadBandwidthField.getText(), true));
      setting.setUtilisationDown(this.settingsPanel.prefToInt("下载使用率", this.downloadUtilisationField.getText(), 0, 100));
      setting.setUtilisationUp(this.settingsPanel.prefToInt("上传使用率", this.uploadUtilisationField.getText(), 0, 100));
      setting.setLatency(this.settingsPanel.prefToInt("延迟", this.latencyField.getText(), 0, Integer.MAX_VALUE));
      setting.setReliability(this.settingsPanel.prefToInt("可靠性", this.reliabilityField.getText(), 0, 100));
      setting.setMtu(this.settingsPanel.prefToInt("MTU", this.mtuField.getText(), 0, Integer.MAX_VALUE));
      setting.setStability(this.settingsPanel.prefToInt("稳定性", this.stabilityField.getText(), 0, 100));
      setting.setLowQuality(this.settingsPanel.prefToInt("低质量", this.lowQualityField.getText(), 0, 100));
      setting.setHighQuality(this.settingsPanel.prefToInt("高质量", this.highQualityField.getText(), 0, 100));
   }

   final void updateButtonStates() {
      // While the panel is disabled the buttons keep whatever state they had.
      if (this.panel.isEnabled()) {
         Object selectedItem;
         if ((selectedItem = this.presetComboBox.getSelectedItem()) instanceof ThrottlingConfiguration$ThrottlePreset) {
            // A user-added preset (a ThrottlePreset but not a PermanentThrottlePreset) can be
            // deleted; a built-in one cannot. With any preset selected, add stays disabled.
            if (!(selectedItem instanceof ThrottlingConfiguration$PermanentThrottlePreset)) {
               this.deletePresetButton.setEnabled(true);
               this.addPresetButton.setEnabled(false);
            } else {
               this.deletePresetButton.setEnabled(false);
               this.addPresetButton.setEnabled(false);
            }
         } else if (selectedItem == null) {
            this.deletePresetButton.setEnabled(false);
            this.addPresetButton.setEnabled(true);
         }

      }
   }

   protected final void syncPresetSelection() {
      // Skipped during showSettings fills, and updating stays true while setSelectedItem fires the
      // combo box's item listener below.
      if (!this.updating) {
         this.updating = true;

         ThrottlingConfiguration$ThrottlePreset preset;
         try {
            ThrottlingConfiguration$ThrottleSetting setting = this.buildSetting();
            // access$900 turns the parsed setting into a preset or null; null clears the
            // selection.
            if ((preset = ThrottleSettingsPanel.access$900(this.settingsPanel, setting)) != null) {
               this.presetComboBox.setSelectedItem(preset);
            } else {
               this.presetComboBox.setSelectedItem(null);
            }
         } catch (SettingsException e) {
            // Unparseable field text cannot match a preset, so the selection is cleared instead of
            // left on a preset the fields no longer show.
            this.presetComboBox.setSelectedItem(null);
         } finally {
            this.updating = false;
         }

      }
   }
}
