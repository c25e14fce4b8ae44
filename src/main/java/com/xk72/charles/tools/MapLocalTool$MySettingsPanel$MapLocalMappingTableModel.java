/*
 * Table model listing local mappings in two columns, source location and local path, reading each
 * cell from the row's mapping and creating a blank mapping for each new row.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.io.File;

class MapLocalTool$MySettingsPanel$MapLocalMappingTableModel extends AbstractRowsTableModel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {

   final MapLocalTool$MySettingsPanel settingsPanel;

   MapLocalTool$MySettingsPanel$MapLocalMappingTableModel(MapLocalTool$MySettingsPanel settingsPanel) {
      this.settingsPanel = settingsPanel;
   }

   @Override
   public int getColumnCount() {
      return 2;
   }

   @Override
   public Object getValueAt(int row, int col) {
      MapLocalTool$MapLocalConfiguration$MapLocalMapping rowValue = rows.get(row);
      switch(col) {
         case 0:
            return rowValue.getSourceLocation();
         case 1:
            // The path is wrapped in a File to match the File class reported for this column; a
            // null destination stays null.
            return rowValue.getDest() != null ? new File(rowValue.getDest()) : null;
         default:
      }
      // Column indexes other than 0 and 1 fall through to null here and in the methods below.
      return null;
   }

   @Override
   public Class<?> getColumnClass(int col) {
      switch(col) {
         case 0:
            return String.class;
         case 1:
            return File.class;
         default:
      }
      return null;
   }

   @Override
   public String getColumnName(int col) {
      switch(col) {
         case 0:
            return "位置";
         case 1:
            return "本地路径";
         default:
      }
      return null;
   }

   @Override
   public MapLocalTool$MapLocalConfiguration$MapLocalMapping newRow() {
      return new MapLocalTool$MapLocalConfiguration$MapLocalMapping();
   }
}
