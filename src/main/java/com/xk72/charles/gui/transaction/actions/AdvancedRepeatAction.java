/*
 * Menu action that opens the advanced-repeat settings dialog for a set of model nodes, wrapping
 * them in one RepeatEngine built at construction. The static fields are shared by every instance
 * and are read and overwritten by the settings panel, so the chosen values persist across dialogs
 * while the process runs.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.repeat.RepeatEngine;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AdvancedRepeatAction extends AbstractAction
{
  /**
   * Null when constructed with null nodes, in which case actionPerformed does nothing.
   */
  final RepeatEngine repeater;

  /** 注意，这几个变量会在“高级重复”对话框中用作默认值，故不可设为final */
  static int iterations = 10;
  static int concurrency = 1;
  static int minRequestDelay = 0;
  static int maxRequestDelay = 0;
  static int minRepeatDelay = 0;
  static int maxRepeatDelay = 0;
  static boolean newSession = true;

  public AdvancedRepeatAction(ModelNode[] nodes)
  {
    super("高级重复…");
    repeater = nodes == null ? null : new RepeatEngine(nodes);
  }

  public AdvancedRepeatAction(ModelNode node)
  {
    this(new ModelNode[] {node});
  }

  public void actionPerformed(ActionEvent ae)
  {
    if (repeater != null) {
      SettingsDialog dialog = new SettingsDialog(CharlesFrame.getInstance(), "高级重复", new AdvancedRepeatAction$MySettingsPanel(this));
      // Being modal, setVisible blocks until the dialog closes, and the panel's save runs the
      // repeat.
      dialog.setModal(true);
      dialog.setVisible(true);
    }
  }
}
