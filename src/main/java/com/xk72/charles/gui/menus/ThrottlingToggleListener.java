/*
 * Relabels the throttling menu item on each Boolean property change: the stop label when the new
 * value is true, the start label when it is false.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class ThrottlingToggleListener implements PropertyChangeListener
{
   private JMenuItem menuItem;

   private ProxyMenu proxyMenu;
   
   ThrottlingToggleListener(ProxyMenu proxyMenu, JMenuItem menuItem)
   {
      this.menuItem = menuItem;
   }

   public final void propertyChange(PropertyChangeEvent e)
   {
      if ((Boolean) e.getNewValue()) // started
      {
         menuItem.setText("停止节流");
      }
      else // stopped
      {
         menuItem.setText("开始节流");
      }
   }
}
