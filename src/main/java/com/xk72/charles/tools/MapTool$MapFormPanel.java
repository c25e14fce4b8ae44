/*
 * Edit dialog for one mapping, with source and destination location panels and a
 * preserve-host-header flag. setValue copies a mapping into the controls, and save copies the
 * controls back into that same object, so setValue must run first. preSave adds no checks of its
 * own beyond the base class.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class MapTool$MapFormPanel extends AbstractSettingsFormPanel<MapTool$MapConfiguration$MapMapping> {

   private final LocationPanel source;
   private final LocationPanel dest;
   private final JCheckBox preserveHostHeader;

   private MapTool$MapConfiguration$MapMapping value;

   public MapTool$MapFormPanel(Component frameParent) {
      super("编辑映射", frameParent);
      setHelp(ctx.getBundle().getString("tools.Map.editor.help"));

      source = new LocationPanel("映射自");
      add(source.getPanel());

      dest = new LocationPanel("映射到");
      add(dest.getPanel());

      JPanel panel = new JPanel(FormUtils.createFormLayout());
      preserveHostHeader = new JCheckBox("在标题字段中保留主机");
      panel.add(preserveHostHeader);
      String blurb = ctx.getBundle().getString("tools.Map.editor.blurb");
      // The blurb shares the checkbox panel and is skipped when the bundle text is null or empty.
      if(blurb != null && blurb.length() > 0) {
         panel.add(FormUtils.createBlurb(blurb), "left");
      }
      add(panel);
   }

   @Override
   public void setValue(MapTool$MapConfiguration$MapMapping value) {
      this.value = value;
      source.setLocation(value.getSourceLocation());
      dest.setLocation(value.getDestLocation());
      preserveHostHeader.setSelected(value.isPreserveHostHeader());
   }

   @Override
   public MapTool$MapConfiguration$MapMapping getValue() {
      return value;
   }

   @Override
   public boolean preSave() throws SettingsException {
      return super.preSave();
   }

   @Override
   public boolean save() {
      // Stores the locations as the panels return them, without further checks, and always reports
      // success.
      value.setSourceLocation(source.getLocation());
      value.setDestLocation(dest.getLocation());
      value.setPreserveHostHeader(preserveHostHeader.isSelected());
      return true;
   }
}
