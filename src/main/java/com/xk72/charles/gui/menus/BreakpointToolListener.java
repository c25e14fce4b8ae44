/*
 * Keeps the breakpoint menu item's label in step with the breakpoint tool: the disable label while
 * the tool is active, and the enable label after it is deactivated.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.JMenuItem;

final class BreakpointToolListener implements ToolListener
{
   private JMenuItem menuItem;

   private ProxyMenu proxyMenu;
   
   BreakpointToolListener(ProxyMenu proxyMenu, JMenuItem menuItem)
   {
      this.menuItem = menuItem;
      
   }

   public final void toolDeactivated(CharlesTool charlesTool)
   {
      menuItem.setText("启用断点");
   }

   public final void toolActivated(CharlesTool charlesTool)
   {
      menuItem.setText("禁用断点");
   }
}
