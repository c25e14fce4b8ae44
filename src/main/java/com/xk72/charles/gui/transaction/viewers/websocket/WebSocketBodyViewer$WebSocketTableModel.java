/*
 * Presents a list of WebSocket messages as a four-column Swing table, one row per message, showing
 * its type display name, start and end dates, and string content. Row count and cell values are
 * read straight from the list on every call.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class WebSocketBodyViewer$WebSocketTableModel extends AbstractTableModel
{
   /**
    * Held as given; the model never edits it, so the caller owns its contents.
    */
   private final List<WebSocketMessage> messages;

   public WebSocketBodyViewer$WebSocketTableModel(List<WebSocketMessage> messages)
   {
      this.messages = messages;
   }

   public int getColumnCount()
   {
      return 4;
   }

   /**
    * Columns 1 and 2 report Date so the table can choose a date renderer; any other index falls
    * back to String.
    */
   public Class<?> getColumnClass(int column) {
      switch (column) {
      case 0:
         return String.class;
      case 1:
      case 2:
         return Date.class;
      case 3:
         return String.class;
      }

      return String.class;
   }

   /**
    * Header order must match the column indexes read in getValueAt.
    */
   public String getColumnName(int column)
   {
      switch (column) {
      case 0:
         return "类型";
      case 1:
         return "开始";
      case 2:
         return "结束";
      case 3:
         return "消息";
      }

      return "";
   }

   public int getRowCount()
   {
      return this.messages.size(); }

   public Object getValueAt(int row, int column) {
      // A row outside the list reaches List.get and throws.
      WebSocketMessage message = this.messages.get(row);
      switch (column) {
      case 0:
         return message.getType().getDisplayName();
      case 1:
         return message.getStart();
      case 2:
         return message.getEnd();
      case 3:
         return message.getStringContent();
      }

      // Column indexes outside 0 to 3 yield null.
      return null;
   }
}
