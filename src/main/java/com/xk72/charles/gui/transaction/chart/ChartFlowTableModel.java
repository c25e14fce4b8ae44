/*
 * Table model that splits each transaction's request and response flows into one row per data
 * chunk, sorts those buckets, and spans them across a time window from the earliest start to the
 * latest end. update rebuilds the bucket list and both bounds, and getValueAt reads them, reusing
 * one FlowInfo for every activity cell. When any transaction has not finished, the window runs to
 * the current time and the footer total gets a trailing ellipsis.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Flow;
import com.xk72.charles.model.FlowData;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;

public class ChartFlowTableModel extends AbstractChartTableModel {
   /**
    * Once the bucket list has been over this many entries, it is trimmed to size after each
    * transaction's buckets are added.
    */
   private static final int BUCKET_LIMIT = 1024;
   /**
    * Shared and reset on each call in getValueAt, so a returned value holds only until the next
    * activity cell is read.
    */
   private FlowInfo flowInfo = new FlowInfo(this);
   /**
    * True when at least one transaction had no end time at the last update.
    */
   private boolean active;
   long start;
   long end;
   private ArrayList<FlowBucket> buckets = new ArrayList<>();
   /**
    * Reused by the footer to build the total duration text.
    */
   private final StringBuilder buf = new StringBuilder();
   private static final String[] columnNames = new String[]{"#", "资源", "活动"};
   private static final Class<?>[] columnClasses = new Class[]{Integer.class, Transaction.class, FlowInfo.class};

   public ChartFlowTableModel() {
      super(columnNames, columnClasses, 1);
   }

   @Override
   protected void update() {
      int count = this.transactions.size();
      // Starting at the extremes lets the first transaction set both bounds.
      this.start = Long.MAX_VALUE;
      this.end = 0L;
      boolean running = false;
      this.buckets.clear();

      for(int i = 0; i < count; ++i) {
         Transaction transaction = this.transactions.get(i);
         // An unfinished transaction has no end time, so it marks the chart running instead of
         // moving end.
         if (transaction.getEndTime() == null) {
            running = true;
         } else if (transaction.getEndTime().getTime() > this.end) {
            this.end = transaction.getEndTime().getTime();
         }

         if (transaction.getStartTime().getTime() < this.start) {
            this.start = transaction.getStartTime().getTime();
         }

         int initialBucketCount = this.buckets.size();
         ChartFlowTableModel.this.addFlow(transaction, ChartFlowTableModel$FlowType.REQUEST, transaction.getRequestFlow());
         ChartFlowTableModel.this.addFlow(transaction, ChartFlowTableModel$FlowType.RESPONSE, transaction.getResponseFlow());
         // Checks the size both before and after adding, so spare capacity is released whenever
         // the list has exceeded the limit.
         if (initialBucketCount > BUCKET_LIMIT || this.buckets.size() > BUCKET_LIMIT) {
            this.buckets.trimToSize();
         }
      }

      // While anything is still running, the window extends to now; for example, start 1000 ms and
      // now 4500 ms give a 3500 ms total.
      if (running) {
         this.active = true;
         this.end = System.currentTimeMillis();
      } else {
         this.active = false;
      }

      Collections.sort(this.buckets);
   }

   private void addFlow(Transaction transaction, ChartFlowTableModel$FlowType flowType, Flow flow) {
      for (FlowData fdata : flow.getData()) {
         this.buckets.add(new FlowBucket(transaction, flowType, fdata.startTime, fdata.endTime, fdata.bytes));
      }

   }

   @Override
   public int getRowCount() {
      // Rows are buckets, not transactions, followed by the footer rows.
      return this.buckets.size() + this.footerRows;
   }

   @Override
   public Object getValueAt(int rowIndex, int colIndex) {
      if (rowIndex < 0) {
         return null;
      } else {
         // Reads the buckets while holding the lock on the transaction list.
         synchronized(this.transactions) {
            if (rowIndex < this.buckets.size()) {
               switch(colIndex) {
                  case 0:
                     return rowIndex + 1;
                  case 1:
                     return buckets.get(rowIndex).transaction;
                  case 2:
                     flowInfo.setBucket(buckets.get(rowIndex));
                     return flowInfo;
                  default:
                     return null;
               }
            } else {
               // Row indices past the buckets map to footer rows counted from zero.
               return this.getFooterValueAt(rowIndex - this.buckets.size(), colIndex);
            }
         }
      }
   }

   @Override
   protected Object getFooterValueAt(int row, int col) {
      switch(col) {
         case 1:
            return "总持续时间";
         case 2:
            // With no transactions, start is still Long.MAX_VALUE; the case then falls through to
            // default and returns null.
            if (this.transactions.size() > 0) {
               this.buf.setLength(0);
               ChartFlowTableModel.this.formatter.formatDuration(this.buf, this.end - this.start);
               if (this.active) {
                  this.buf.append('…');
               }

               return this.buf.toString();
            }
         default:
            return null;
      }
   }
}
