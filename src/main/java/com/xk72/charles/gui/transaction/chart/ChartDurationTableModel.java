/*
 * Table model that orders the viewed transactions by duration in reversed comparator order and
 * records the largest duration for the DurationValue cells, which receive this model. It supplies
 * no footer values.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.model.Transaction;

import java.util.Collections;

public class ChartDurationTableModel extends AbstractChartTableModel {
   private static final String[] columnNames = new String[]{"#", "资源", "持续时间"};
   private static final Class<?>[] columnClasses = new Class[]{Integer.class, Transaction.class, DurationValue.class};
   /**
    * Largest duration among the current transactions, recomputed on each update; it stays zero
    * when the list is empty.
    */
   long maxDuration;

   static long durationOf(Transaction transaction) {
      // Passes 0 as the second argument to TransactionTimings, so callers always get a plain long.
      return TransactionTimings.duration(transaction, Long.valueOf(0L));
   }

   public ChartDurationTableModel() {
      super(columnNames, columnClasses, 0);
      info = new DurationValue(this);
   }

   @Override
   protected void update() {
      // The list is sorted with the comparator and then reversed, so rows appear in descending
      // comparator order.
      Collections.sort(this.transactions, new DurationComparator());
      Collections.reverse(transactions);
      int count = this.transactions.size();
      // Reset before the scan so that a smaller selection does not keep an old maximum.
      maxDuration = 0L;

      for(int i = 0; i < count; ++i) {
         long duration = durationOf(this.transactions.get(i));
         if (duration > maxDuration) {
            maxDuration = duration;
         }
      }

   }

   @Override
   protected Object getFooterValueAt(int row, int col) {
      return null;
   }
}
