/*
 * Table model for a list of transactions followed by three footer rows of totals. view collects
 * transactions from the selected nodes, listens to related ones when a single transaction is
 * selected, and precomputes sizes and times under a lock on the list. getValueAt and
 * getComparableValueAt read rows under the same lock, and modelChanged reruns view on the last
 * source. clear detaches listeners and zeroes every total.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.ComparableTableModel;
import com.xk72.charles.gui.lib.FooterRowsTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.lib.EncodingRatioCalculator;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SummaryTableModel extends AbstractTableModel implements FooterRowsTableModel, ComparableTableModel, ModelListener {
  private final List<Transaction> transactions = new ArrayList<>();
  private ModelNode[] source;
  /**
   * size counts the real rows, and the footer rows sit at indexes size, size+1 and size+2.
   */
  private int size, totalHeaderBytes, totalBodyBytes;
  private long totalTimes, duration;
  private static final String[] columnNames = new String[]{"#", "资源", "Host", "Code", "Mime类型", "标头", "Body", "时间"};
  private static final Class<?>[] columnClasses = new Class<?>[]{Integer.class, Transaction.class, String.class, Integer.class, String.class, String.class, String.class, String.class};
  private final EncodingRatioCalculator formatter = new EncodingFactory();

  public void view(ModelNode[] source) {
    synchronized (transactions) {
      // Listeners are removed from the previous list, using the old size, before the list is
      // refilled.
      for (int i = 0; i < size; i++) {
    	Transaction transaction = transactions.get(i);
        transaction.removeModelListener(this);
      }
      this.source = source;
      transactions.clear();
      NodeCollector collector = new NodeCollector(transactions);
      collector.collect(source);
      // Related transactions are gathered only when a single Transaction is selected. Listeners go
      // on entries from index 1 onward, so a change to any of them triggers modelChanged and a
      // full rebuild.
      if (source.length == 1 && source[0] instanceof Transaction) {
        collector.collectRelated((Transaction)source[0]);
        for (int i = 1; i < transactions.size(); i++) {
          transactions.get(i).addModelListener(this);
        }
      }
      size = transactions.size();
      totalHeaderBytes = 0;
      totalBodyBytes = 0;
      totalTimes = 0;

      Date firstDate = null;
      Date lastDate = null;

      // Header and body bytes are summed, per-transaction durations are added up, and the earliest
      // start and latest end are kept. For A running 0 to 100 ms and B running 50 to 300 ms,
      // totalTimes is 350 while duration is 300, because the overlap counts once in the span.
      for (int i = 0; i < size; i++) {
        Transaction transaction = transactions.get(i);
        totalHeaderBytes += transaction.getResponseHeaderSize();
        totalBodyBytes += transaction.getResponseSize();
        if (transaction.getStartTime() != null && (firstDate == null || transaction.getStartTime().before(firstDate)))
          firstDate = transaction.getStartTime();
        if (transaction.getEndTime() != null && (lastDate == null || transaction.getEndTime().after(lastDate)))
          lastDate = transaction.getEndTime();
        // Only transactions with both a start and an end add to totalTimes.
        if (transaction.getEndTime() != null && transaction.getStartTime() != null)
          totalTimes += transaction.getEndTime().getTime() - transaction.getStartTime().getTime();
      }

      // Without any start time or any end time, the span is zero.
      if (firstDate != null && lastDate != null)
        duration = lastDate.getTime() - firstDate.getTime();
      else
        duration = 0;
    }
    // Fired outside the lock, once all fields have been recomputed.
    fireTableDataChanged();
  }

  public void clear() {
    // source is cleared first, so a modelChanged arriving afterwards finds nothing to rebuild.
    source = null;
    synchronized (transactions) {
      for (int i = 0; i < size; i++) {
        transactions.get(i).removeModelListener(this);
      }
      transactions.clear();
    }
    size = 0;
    totalTimes = 0;
    totalHeaderBytes = 0;
    totalBodyBytes = 0;
    duration = 0;
    fireTableDataChanged();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return columnClasses[columnIndex];
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    synchronized (transactions) {
      if (rowIndex < size) {
        Transaction transaction = transactions.get(rowIndex);
        switch (columnIndex) {
          // Column -1 is not one of the named columns; it returns the transaction itself.
          case -1:
        	return transaction;
          case 0:
            return rowIndex + 1;
          case 1:
            return transaction;
          case 2:
            // A port of -1 shows the host alone; any other port shows as host:port.
            if (transaction.getPort() != -1) {
              return transaction.getHost() + ":" + transaction.getPort();
            } else {
              return transaction.getHost();
            }
          case 3:
            return transaction.getResponseStatus();
          case 4:
            if (transaction.getResponseHeader() != null) {
              return com.xk72.charles.lib.HeaderFormatter.getMimeType(transaction.getResponseHeader());
            } else {
              return null;
            }
          case 5:
            if (transaction.getResponseHeader() != null) {
              return formatter.formatSize(transaction.getResponseHeaderSize());
            } else {
              return null;
            }
          case 6:
            if (transaction.hasResponseBody()) {
              return formatter.formatSize(transaction.getResponseSize());
            } else {
              return null;
            }
          case 7:
            if (transaction.getEndTime() != null && transaction.getStartTime() != null) {
              return formatter.formatDuration(transaction.getEndTime().getTime() - transaction.getStartTime().getTime());
            } else {
              return null;
            }
        }
      } else if (rowIndex == size) {
        // This is the totals footer row. With 5 transactions it is row 5, and it shows the summed
        // header size, body size and per-transaction time.
        switch (columnIndex) {
          case 1:
            return "合计";
          case 5:
            return formatter.formatSize(totalHeaderBytes);
          case 6:
            return formatter.formatSize(totalBodyBytes);
          case 7:
            return formatter.formatDuration(totalTimes);
        }
      } else if (rowIndex == size + 1) {
        // Footer row size+1 shows header plus body bytes in the body column.
        switch (columnIndex) {
          case 1:
            return "总计";
          case 6:
            return formatter.formatSize(totalHeaderBytes + totalBodyBytes);
        }
      } else if (rowIndex == size + 2) {
        // Footer row size+2 shows, in the time column, the span from the earliest start to the
        // latest end.
        switch (columnIndex) {
          case 1:
            return "持续时间";
          case 7:
            return formatter.formatDuration(duration);
        }
      }
      // Cells not filled above, including any row past the footers, are null.
      return null;
    }
  }

  @Override
  public int getRowCount() {
    // Three footer rows are always added, so an empty model still reports 3 rows.
    return size + getFooterRows();
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int columnIndex) {
    return columnNames[columnIndex];
  }

  @Override
  public int getFooterRows() {
    return 3;
  }

  @Override
  public Class<?> getComparableColumnClass(int columnIndex) {
    // The resource column sorts by file name text, header size as an int, and body size and time
    // as longs. Other columns use their display class.
    switch (columnIndex) {
      case 1:
        return String.class;
      case 5:
        return Integer.class;
      case 6:
      case 7:
        return Long.class;
    }
    return getColumnClass(columnIndex);
  }

  @Override
  public Object getComparableValueAt(int rowIndex, int columnIndex) {
    // Footer rows return null here. Real-row columns not handled by the switch fall back to the
    // displayed value, which re-enters the same lock.
    synchronized (transactions) {
      if (rowIndex < size) {
        Transaction transaction = transactions.get(rowIndex);
        switch (columnIndex) {
          case 1:
            return transaction.getFileName();
          case 5:
            if (transaction.getResponseHeader() != null) {
              return transaction.getResponseHeaderSize();
            } else {
              return null;
            }
          case 6:
            if (transaction.hasResponseBody()) {
              return transaction.getResponseSize();
            } else {
              return null;
            }
          case 7:
            // Time sorts by the duration from TransactionTimings rather than by the formatted
            // text.
            return TransactionTimings.duration(transaction, null);
        }
        return getValueAt(rowIndex, columnIndex);
      }
      return null;
    }
  }

  @Override
  public void modelChildAdded(ModelEvent evt) {
    // Only whole-node changes are handled; child add and remove events throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public void modelChanged(ModelEvent evt) {
    // source is read once into a local, so a clear running between the check and the call cannot
    // hand view a null.
    ModelNode[] current = source;
    if (current != null) {
      view(current);
    }
  }

  @Override
  public void modelChildRemoved(ModelEvent evt) {
    throw new UnsupportedOperationException();
  }
}
