/*
 * Settings panel for the mirror tool that adds a save-directory row with a browse button beneath
 * the selected-hosts mode controls. afterModePanel builds that row and binds it to the mode panel.
 * getPanelConfiguration and setPanelConfiguration copy the path along with the inherited settings,
 * and configurationUpdated tells the tool to refresh. The path field only exists once
 * afterModePanel has run, so both copy methods depend on it having been called.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class MirrorTool$MySettingsPanel extends SelectedHostsToolSettingsPanel<MirrorTool$MirrorConfiguration> {

   /**
    * Null until afterModePanel creates it.
    */
   JTextField tfPath;
   final MirrorTool tool;

   public MirrorTool$MySettingsPanel(MirrorTool tool, String blurb) {
      super(blurb, CharlesContext.getInstance().getBundle().getString("tools.Mirror.blurb"));
      this.tool = tool;
      setHelp(ctx.getBundle().getString("tools.Mirror.help"));
      init();
   }

   @Override protected MirrorTool$MirrorConfiguration getConfiguration() {
      return (MirrorTool$MirrorConfiguration)tool.getConfiguration();
   }

   @Override protected MirrorTool$MirrorConfiguration newConfiguration() {
      return new MirrorTool$MirrorConfiguration();
   }

   @Override
   public boolean preSave() throws SettingsException {
      // When the mode panel is disabled no path check is made and saving goes straight to the base
      // checks.
      if(pMode.isEnabled()) {
         // The text is not trimmed here, so a path of only spaces passes this test and is then
         // checked as a file.
         if(tfPath.getText() == null || tfPath.getText().length() == 0) {
            throw new SettingsException(null, "请在启用镜像工具之前选择要保存到的目录.");
         }
         File file = new File(tfPath.getText());
         if(!file.exists()) {
            throw new SettingsException(null, "所选的保存目录不存在.");
         }
         if(!file.isDirectory()) {
            throw new SettingsException(null, "所选的保存目录存在,但不是目录.");
         }
      }
      return super.preSave();
   }

   @Override protected void afterModePanel() {
      JPanel target = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow][]"));
      target.add(new JLabel("保存到:"));
      tfPath = new JTextField();
      target.add(tfPath);
      JButton browse = new JButton("选择…");
      browse.addActionListener(new MirrorBrowseActionListener(this));
      target.add(browse);
      // Ties the save row to the mode panel so the row follows that panel's state.
      pMode.bindTo(target, false);
      add(target);
   }

   @Override protected void configurationUpdated() {
      tool.update();
   }

   @Override protected void getPanelConfiguration(MirrorTool$MirrorConfiguration configuration) {
      super.getPanelConfiguration(configuration);
      configuration.setSavePath(tfPath.getText());
   }

   @Override protected void setPanelConfiguration(MirrorTool$MirrorConfiguration configuration) {
      super.setPanelConfiguration(configuration);
      tfPath.setText(configuration.getSavePath());
   }
}
