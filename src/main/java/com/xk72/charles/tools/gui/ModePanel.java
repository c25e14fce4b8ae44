/*
 * Builds a panel of check boxes that switch a tool on and, in the selected-only mode, limit it to
 * chosen locations. Changes from either box or from setEnabled pass through fireStateChanged,
 * which greys the scope box while the tool is off and then tells registered listeners. applyTo and
 * bindTo register listeners that keep a table or component enabled in step.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class ModePanel implements ChangeListener {
  
  private static int MODE_ENABLED = 1;
  private static int MODE_SELECTED = 2;
  private static int SCOPE_ALL = 1;
  private static int SCOPE_SELECTED = 2;
  private static int MODE_DISABLED = 0;
  
  protected JPanel panel;
  /**
   * 1 shows the enable box only and 2 shows both boxes; any other value leaves the panel empty and
   * attaches no box listeners.
   */
  final int mode;
  private final JCheckBox enableBox;
  private final JCheckBox scopeBox;
  private final EventListenerList listeners = new EventListenerList();
  
  public ModePanel(String toolName, int mode) {
    this(toolName, mode, "位置");
  }

  public ModePanel(String toolName, int mode, String hostsOrLocations) {
    this.mode = mode;
    enableBox = new JCheckBox("启用 " + toolName);
    scopeBox = new JCheckBox("仅适用于选定 " + hostsOrLocations);
    
    panel = new JPanel();
    
    if (mode == MODE_ENABLED || mode == MODE_SELECTED) {
      if (mode == MODE_SELECTED) {
        panel.setLayout(FormUtils.createFormLayout(null, true));
        panel.add(enableBox);
        panel.add(scopeBox, "gap indent");
        enableBox.addChangeListener(this);
        scopeBox.addChangeListener(this);
      } else {
        panel.setLayout(FormUtils.createFormLayout(null, true));
        panel.add(enableBox);
        enableBox.addChangeListener(this);
      }
    }
  }

  public final JComponent getPanel() {
    return panel;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    fireStateChanged();
  }

  public final boolean isEnabled() {
    return enableBox.isSelected();
  }

  public final void setEnabled(boolean selected) {
    enableBox.setSelected(selected);
    fireStateChanged();
  }

  public final boolean isScoped() {
    return scopeBox.isSelected();
  }
  
  public final void setScoped(boolean selected) {
    // No direct fire here. In mode 2 the box's own change listener still passes the change on; in
    // other modes nothing is notified.
    scopeBox.setSelected(selected);
  }
  
  private void fireStateChanged() {
    // The scope box is usable only while the tool box is ticked.
    scopeBox.setEnabled(enableBox.isSelected());
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : this.listeners.getListeners(ChangeListener.class))
      listener.stateChanged(event);
  }

  private void setEnableBoxEnabled(boolean b) {
    enableBox.setEnabled(b);
  }
  
  private void setPanelBorder(Border border) {
    panel.setBorder(border);
  }
  
  public final synchronized void addChangeListener(ChangeListener listener) {
    this.listeners.add(ChangeListener.class, listener);
  }

  private synchronized void removeChangeListener(ChangeListener listener) {
    this.listeners.remove(ChangeListener.class, listener);
  }
  
  public final void applyTo(EditableTablePanel<?> tablePanel) {
    applyTo(tablePanel, true);
  }
  
  private void applyTo(final EditableTablePanel<?> tablePanel, final boolean c) {
    // The table is enabled only when the tool is on and, in mode 2, the scope box is ticked. For
    // example, mode 2, enabled and not scoped gives a disabled table, while mode 1 and enabled
    // gives an enabled one. The state is set now, and a listener repeats the check on each change;
    // every call adds another listener.
    tablePanel.setTableEnabled(enableBox.isSelected() && (mode != MODE_SELECTED || scopeBox.isSelected()));
    addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        tablePanel.setTableEnabled(enableBox.isSelected() && (mode != MODE_SELECTED || scopeBox.isSelected()));
      }
    });
  }
  
  public final void bindTo(final Component component, boolean c) {
    // Follows the enable box only; scope is ignored here.
    component.setEnabled(enableBox.isSelected());

    addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        component.setEnabled(enableBox.isSelected());
      }
    });
  }
  
}
