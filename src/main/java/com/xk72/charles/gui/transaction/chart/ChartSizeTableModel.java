/*
 * Table model that orders transactions in reversed size-comparator order and sums their total
 * response sizes. It keeps the largest size for the SizeValue cells, which receive this model, and
 * the sum for the footer labelled 总大小.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Collections;

public class ChartSizeTableModel extends AbstractChartTableModel {
   private long totalSize;
   private static final String[] columnNames = new String[]{"#", "资源", "大小"};
   private static final Class<?>[] columnClasses = new Class[]{Integer.class, Transaction.class, SizeValue.class};
   long maxSize;

   public ChartSizeTableModel() {
      super(columnNames, columnClasses, 1);
      info = new SizeValue(this);
   }

   @Override
   protected void update() {
      Collections.sort(transactions, new SizeComparator());
      Collections.reverse(transactions);
      int count = this.transactions.size();
      // Both totals are reset on each update, so they reflect only the current list.
      totalSize = 0L;
      maxSize = 0L;

      for(int i = 0; i < count; ++i) {
         long size = transactions.get(i).getTotalResponseSize();
         if (size > maxSize) {
            maxSize = size;
         }

         // For example, responses of 1200, 300 and 0 bytes give a total of 1500 and a maximum of
         // 1200.
         totalSize += size;
      }

   }

   @Override
   protected Object getFooterValueAt(int row, int col) {
      switch(col) {
         case 1:
            return "总大小";
         case 2:
            // A zero total, including an empty list, falls through to default and shows no footer
            // size.
            if (totalSize != 0L) {
               return ChartSizeTableModel.this.formatter.formatSize(totalSize);
            }
         default:
            return null;
      }
   }
}
