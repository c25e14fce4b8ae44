/*
 * Relabels the SSL proxying menu item on each Boolean property change: the stop label when the new
 * value is true, the start label when it is false.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class SslProxyToggleListener implements PropertyChangeListener
{
   private JMenuItem menuItem;

   private ProxyMenu proxyMenu;
   
   SslProxyToggleListener(ProxyMenu proxyMenu, JMenuItem menuItem)
   {
      this.menuItem = menuItem;
   }

   public final void propertyChange(PropertyChangeEvent e)
   {
      if ((Boolean) e.getNewValue()) // started
      {
         menuItem.setText("停止SSL代理");
      }
      else // stopped
      {
         menuItem.setText("开始 SSL 代理");
      }
   }
}
