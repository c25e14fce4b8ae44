/*
 * Base for transaction tabs that show a tree table. Subclasses build their JTreeTable and pass it
 * to createScrollPane, which applies the shared style, selection rules and mouse handling and
 * wraps the table in a scroll pane. setNodes and clear only store or drop the selected model nodes
 * in the public nodes field, and the tab always reports itself available.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.TransactionTab;
import com.xk72.charles.model.ModelNode;

import java.util.EnumSet;

import javax.swing.JScrollPane;

public abstract class GeneralTableTab implements TransactionTab {
  public ModelNode[] nodes;

  protected final JScrollPane createScrollPane(JTreeTable treeTable) {
    // Delegates with an empty option set, so no extra table options are applied.
    return createScrollPane(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
  }

  private JScrollPane createScrollPane(JTreeTable treeTable, EnumSet<TableUtils.TableOptions> options) {
    TableUtils.applyOptions(treeTable, options);
    TreePathUtils.configureTree(treeTable.getTree(), true, 1);
    UIUtils.applyStyle(treeTable);
    // Hiding the root while showing handles makes the root's children appear as top-level
    // expandable rows.
    treeTable.getTree().setRootVisible(false);
    treeTable.getTree().setShowsRootHandles(true);
    treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
    // Only whole rows can be selected, never single columns.
    treeTable.setColumnSelectionAllowed(false);
    treeTable.setRowSelectionAllowed(true);
    treeTable.setShowVerticalLines(false);
    treeTable.addMouseListener(new TableMouseListener(1, 0));
    treeTable.addMouseListener(new GeneralTabMouseListener(this));

    JScrollPane scrollPane = new JScrollPane(treeTable);
    UIUtils.applyStyle(scrollPane);
    // Stores this tab on the scroll pane under the key myClientProperty, as the summary tab does
    // with its own pane.
    scrollPane.putClientProperty("myClientProperty", this);
    return scrollPane;
  }

  @Override
  public void setNodes(ModelNode[] nodes) {
    this.nodes = nodes;
  }

  @Override
  public void clear() {
    this.nodes = null;
  }

  @Override
  public String getTitle() {
    return "概述";
  }

  @Override
  public final boolean isAvailable() {
    return true;
  }
}
