/*
 * Copies the component's current selection, or its whole text when nothing is selected.
 */
package com.xk72.charles.gui.transaction.actions;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.text.JTextComponent;

public class CopyToClipboardAction$TextComponent extends CopyToClipboardAction
{
  private final JTextComponent component;

  public CopyToClipboardAction$TextComponent(JTextComponent component)
  {
    super("复制选择");
    this.component = component;
  }

  protected Transferable getBody()
  {
    String text = component.getSelectedText();
    // getSelectedText returns null when there is no selection, so the full text is copied instead.
    if (text == null)
      text = component.getText();

    return new StringSelection(text);
  }
}
