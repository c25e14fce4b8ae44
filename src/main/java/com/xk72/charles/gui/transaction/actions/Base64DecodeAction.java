/*
 * Decodes Base64 text supplied by a subclass and shows the bytes in a read-only hex and ASCII
 * view. The dialog is positioned relative to the source component. Any decoding failure is
 * reported through CharlesContext and shows no dialog.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.DialogPlacer;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

public abstract class Base64DecodeAction extends AbstractAction
{
  private final Component source;

  protected Base64DecodeAction(Component source)
  {
    super("Base 64 解码");
    this.source = source;
  }

  /**
   * Subclasses return the text to decode each time the action fires.
   */
  protected abstract String getBody();

  public void actionPerformed(ActionEvent e)
  {
    byte[] decoded;

    try {
      decoded = Base64.getDecoder().decode(getBody());
    } catch (Exception ex) {
      CharlesContext.getInstance().error("Base 64解码失败. 可能不是有效的Base 64输入.");
      return;
    }

    HexAsciiTextPane pane = new HexAsciiTextPane();
    pane.setEditable(false);
    pane.setBytes(decoded);
    JScrollPane scrollPane = new JScrollPane(pane);
    // Fixed preferred size of 700 by 200 pixels; longer content scrolls.
    scrollPane.setPreferredSize(new Dimension(700, 200));
    DialogPlacer.showPositionedDialog(scrollPane, source, null);
  }
}
