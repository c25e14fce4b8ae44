/*
 * Presents the selected transactions as a sortable table with footer totals, by wrapping a
 * SummaryTableModel in a TableSorter inside a styled scroll pane. setNodes and clear pass straight
 * through to the model, which recomputes its rows and fires the table change. The static
 * compareStartTime orders Timed items by start date, and the private isEarlier and isLater helpers
 * read its sign.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.TableSorter;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.lib.TransactionTableMouseListener;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.gui.transaction.TransactionTab;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Timed;

import java.awt.Component;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SummaryTab implements TransactionTab {
  private SummaryTableModel tableModel;
  private JComponent component;

  public SummaryTab(SelectionListener selectionListener) {
    this.tableModel = new SummaryTableModel();
    // The table reads through the sorter rather than the model, so the header clicks registered
    // below reorder rows without touching the model's list.
    TableSorter sorter = new TableSorter(tableModel);
    JTable table = new SummaryJTable(sorter, "SummaryPanel.TABLE_COLUMN_STATES");
    UIUtils.applyStyle(table);
    // Column 1 holds the Transaction object itself, so it gets a renderer for transaction file
    // names.
    table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
    table.setShowVerticalLines(false);
    TableUtils.configureTable(table);
    // Keeps rows at least 20 pixels tall even when the style gives a smaller height.
    table.setRowHeight(Math.max(table.getRowHeight(), 20));
    sorter.addMouseListenerToHeaderInTable(table);
    table.addMouseListener(new TransactionTableMouseListener(table, selectionListener));
    JScrollPane scrollPane = new JScrollPane(table);
    UIUtils.applyStyle(scrollPane);
    scrollPane.putClientProperty("myClientProperty", this);
    this.component = scrollPane;
  }

  @Override
  public final void clear() {
    tableModel.clear();
  }

  @Override
  public final Component getComponent() {
    return component;
  }

  @Override
  public final void setNodes(ModelNode[] nodes) {
    tableModel.view(nodes);
  }

  @Override
  public final String getTitle() {
    return "摘要";
  }

  @Override
  public final boolean isAvailable() {
    return true;
  }

  /**
   * This constructor leaves the model and component null, so getComponent then returns null.
   */
  public SummaryTab() {
  }

  // Orders by start time; a missing start time sorts first
  public static int compareStartTime(Timed first, Timed second) {
    Date firstStart = first.getStartTime();
    Date secondStart = second.getStartTime();
    // Reference equality covers the both-null and same-object cases. Two distinct but equal dates
    // reach compareTo and still give 0.
    if (firstStart == secondStart) {
      return 0;
    }
    if (firstStart == null) {
      return -1;
    }
    if (secondStart == null) {
      return 1;
    }
    return firstStart.compareTo(secondStart);
  }

  private static boolean isEarlier(Timed first, Timed second) {
    // True when first starts strictly before second, or when first has no start time and second
    // has one.
    if (compareStartTime(first, second) < 0) {
      return true;
    }
    return false;
  }

  private static boolean isLater(Timed first, Timed second) {
    if (compareStartTime(first, second) > 0) {
      return true;
    }
    return false;
  }
}
