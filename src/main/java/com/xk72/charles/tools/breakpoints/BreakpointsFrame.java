/*
 * Swing panel for pending breakpoints, with a navigator list on the left and the view panel for
 * the chosen breakpoint on the right. Each added breakpoint registers this frame as a change
 * listener, and any change event removes that breakpoint; once none remain, the frame tries to
 * close itself. Navigator selections go to a BreakpointSelectionListener holding this frame.
 * showBreakpoint picks the transaction view, request panel or response panel. setCurrentViewPanel
 * swaps the right side only when the outgoing panel agrees to close.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.gui.transaction.frames.ViewPanel;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BreakpointsFrame extends SavableJPanel implements SelectionListener, ChangeListener {

  /**
   * MemoryJSplitPane keeps the divider position under this key, starting at 250 when none is
   * stored.
   */
  private static final String DIVIDER_LOCATION_KEY = "BreakpointsFrame.DIVIDER_LOCATON";

  BreakpointViewPanel requestBreakpointViewPanel;
  BreakpointViewPanel responseBreakpointViewPanel;
  TransactionViewFrame transactionViewFrame;
  private JSplitPane splitPane;
  private JPanel rightPanel;
  BreakpointsBuilder builder;
  private ViewPanel currentViewPanel;
  BreakpointNavigator sequenceNav;

  public BreakpointsFrame() {
    super("断点");

    initLayout();
  }

  /**
   * The builder must exist before the navigator is built over it; in a horizontal split the first
   * component added goes on the left.
   */
  private void initLayout() {
    this.requestBreakpointViewPanel = new SingleTransactionEditorTab(this);
    this.responseBreakpointViewPanel = new ResponseBreakpointViewPanel(this);
    this.transactionViewFrame = new TransactionViewFrame(this);

    this.splitPane = new MemoryJSplitPane(JSplitPane.HORIZONTAL_SPLIT, DIVIDER_LOCATION_KEY, 250);
    add(splitPane, BorderLayout.CENTER);

    this.builder = new BreakpointsBuilder();
    this.sequenceNav = new BreakpointNavigator(builder);
    sequenceNav.addSelectionListener(new BreakpointSelectionListener(this));
    JScrollPane leftScrollPane = new JScrollPane(sequenceNav.getComponent());
    this.splitPane.add(leftScrollPane);
    this.rightPanel = new JPanel();
    rightPanel.setLayout(new BorderLayout());
    this.splitPane.add(rightPanel);
    splitPane.validate();
  }

  public Component getInitialFocusComponent() {
    return null;
  }

  protected void saveToFile(File selectedFile) {
    throw new UnsupportedOperationException("断点帧不支持保存");
  }

  public boolean select(ModelNode node) {
    throw new UnsupportedOperationException("断点帧不支持选择节点");
  }

  public void select(ModelNodeHit node) {
    throw new UnsupportedOperationException("断点帧不支持选择节点");
  }

  /**
   * Synchronized with removeBreakpoint, so a size of exactly 1 reliably means this was the first
   * breakpoint, which is then selected.
   */
  public synchronized void addBreakpoint(Breakpoint point) {
    builder.add(point);
    point.addChangeListener(this);

    // if the breakpoints list was empty, then we need to select this one too
    if (builder.size() == 1) {
      sequenceNav.select(point);
    }
  }

  /**
   * A vetoed close is ignored, leaving an empty frame open.
   */
  public synchronized void removeBreakpoint(Breakpoint point) {
    builder.remove(point);
    point.removeChangeListener(this);

    // close the frame when there are no more breakpoints
    if (builder.isEmpty()) {
      try {
        setClosed(true);
      } catch (PropertyVetoException pve) {
        // ignore
      }
    }
  }

  /**
   * Every change event is treated as the breakpoint being finished, and its source must be a
   * Breakpoint.
   */
  public void stateChanged(ChangeEvent changeEvent) {
    removeBreakpoint((Breakpoint) changeEvent.getSource());
  }

  /**
   * A breakpoint with a transaction takes precedence; otherwise index 1 goes to the request panel
   * and any other index goes to the response panel.
   */
  void showBreakpoint(Breakpoint point) {
    if (point.hasTransaction()) {
      transactionViewFrame.setTransaction(point.getTransaction());
      setCurrentViewPanel(transactionViewFrame);
      return;
    }

    if (point.getIndex() == 1) {
      requestBreakpointViewPanel.setValue(point);
      setCurrentViewPanel(requestBreakpointViewPanel);
    } else {
      responseBreakpointViewPanel.setValue(point);
      setCurrentViewPanel(responseBreakpointViewPanel);
    }

  }

  /**
   * Forgetting the current panel means the next setCurrentViewPanel asks no panel whether it can
   * close; the transaction view is not reset here.
   */
  public void clear() {
    rightPanel.removeAll();
    rightPanel.validate();
    rightPanel.repaint();
    requestBreakpointViewPanel.reset();
    responseBreakpointViewPanel.reset();
    currentViewPanel = null;
  }

  private void clearViews() {
    rightPanel.removeAll();
    rightPanel.validate();
    rightPanel.repaint();
    requestBreakpointViewPanel.reset();
    responseBreakpointViewPanel.reset();
    currentViewPanel = null;
  }

  public ViewPanel getCurrentViewPanel() {
    return currentViewPanel;
  }

  public void setCurrentViewPanel(ViewPanel newViewPanel) {
    // The new panel is recorded only once the old one has agreed to close.
    if (currentViewPanel != newViewPanel) {
      ViewPanel oldViewPanel = currentViewPanel;

      if (oldViewPanel != null) {
        // the old view panel may refuse to be replaced
        if (!oldViewPanel.canClose()) return;
      }
      currentViewPanel = newViewPanel;

      // After removeAll and add, validate and repaint are needed for Swing to lay out and redraw
      // the swapped component.
      rightPanel.removeAll();
      rightPanel.add(newViewPanel.getComponent(), BorderLayout.CENTER);
      rightPanel.validate();
      rightPanel.repaint();
    }
  }

}
