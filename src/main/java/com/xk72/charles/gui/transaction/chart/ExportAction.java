/*
 * Action that, when performed, calls 导出 on the table held by its owning ChartJTableMouseListener.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExportAction extends AbstractAction {
   final ChartJTableMouseListener owner;

   ExportAction(ChartJTableMouseListener listener, String name) {
      super(name);
      this.owner = listener;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.owner.table.导出();
   }
}
