/*
 * Table model showing mappings as two columns, from and to, each read from the row's MapMapping,
 * with each new row starting as a blank mapping.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class MapTool$MySettingsPanel$MapMappingTableModel extends AbstractRowsTableModel<MapTool$MapConfiguration$MapMapping> {

   final MapTool$MySettingsPanel settingsPanel;

   MapTool$MySettingsPanel$MapMappingTableModel(MapTool$MySettingsPanel settingsPanel) {
      this.settingsPanel = settingsPanel;
   }

   @Override
   public int getColumnCount() {
      return 2;
   }

   @Override
   public Object getValueAt(int row, int col) {
      MapTool$MapConfiguration$MapMapping rowValue = rows.get(row);
      switch(col) {
         case 0:
            return rowValue.getSourceLocation();
         case 1:
            return rowValue.getDestLocation();
         default:
      }
      // Column indexes other than 0 and 1 give null here and in the lookups below.
      return null;
   }

   @Override
   public Class<?> getColumnClass(int col) {
      switch(col) {
         case 0:
         case 1:
            return String.class;
         default:
      }
      return null;
   }

   @Override
   public String getColumnName(int col) {
      switch(col) {
         case 0:
            return "从";
         case 1:
            return "到";
         default:
      }
      return null;
   }

   @Override
   public MapTool$MapConfiguration$MapMapping newRow() {
      return new MapTool$MapConfiguration$MapMapping();
   }
}
