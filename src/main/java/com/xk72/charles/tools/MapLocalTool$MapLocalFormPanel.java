/*
 * Edit dialog for one local mapping: a source location, a local path typed in or chosen with a
 * browse button, and a case-sensitivity flag. setValue loads a mapping into the controls, and
 * preSave rejects an empty or blank path before the base checks run. save writes the controls back
 * into that same mapping object, which getValue then returns. setValue must be called before save,
 * since save writes into the stored value.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class MapLocalTool$MapLocalFormPanel extends AbstractSettingsFormPanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {

   private final LocationPanel source;

   final JTextField localPath;
   private final JCheckBox caseSensitive;
   private MapLocalTool$MapLocalConfiguration$MapLocalMapping value;

   public MapLocalTool$MapLocalFormPanel(Component frameParent) {
      super("编辑映射", frameParent);
      setHelp(ctx.getBundle().getString("tools.MapLocal.editor.help"));

      this.source = new LocationPanel("映射自");
      add(source.getPanel());

      localPath = new JTextField(10);

      JButton browse = new JButton("选择");

      caseSensitive = new JCheckBox("区分大小写");

      JPanel panel = new JPanel(FormUtils.createLayout("ins " + UIUtils.getPanelInsets()));
      panel.add(new JLabel("本地路径:"));
      panel.add(localPath, "split 2");
      panel.add(browse, "growx 0, wmin button");
      panel.add(caseSensitive, "skip, span");
      UIUtils.setTitledBorder(panel, "映射到");
      add(panel);

      String blurb = ctx.getBundle().getString("tools.MapLocal.editor.blurb");
      // The blurb panel is added only when the bundle text is non-empty, so an empty resource adds
      // no extra panel.
      if(blurb != null && blurb.length() > 0) {
         panel = new JPanel(FormUtils.createFormLayout());
         panel.add(FormUtils.createBlurb(blurb), "width 400lp!, left");
         add(panel);
      }

      browse.addActionListener(new MapLocalBrowseListener(this));
   }

   @Override
   public void setValue(MapLocalTool$MapLocalConfiguration$MapLocalMapping value) {
      this.value = value;
      source.setLocation(value.getSourceLocation());
      localPath.setText(value.getDest());
      caseSensitive.setSelected(value.isCaseSensitive());
   }

   @Override
   public MapLocalTool$MapLocalConfiguration$MapLocalMapping getValue() {
      return value;
   }

   @Override
   public boolean preSave() throws SettingsException {
      // A whitespace-only path counts as empty; throwing here means super.preSave is not reached.
      if(localPath.getText() == null || localPath.getText().trim().length() == 0) {
         throw new SettingsException("本地路径", "必须选择要映射的有效本地路径.");
      }
      return super.preSave();
   }

   @Override
   public boolean save() {
      // Updates the mapping given to setValue in place rather than building a new one, and always
      // reports success.
      value.setSourceLocation(source.getLocation());
      value.setDest(localPath.getText());
      value.setCaseSensitive(caseSensitive.isSelected());
      return true;
   }
}
