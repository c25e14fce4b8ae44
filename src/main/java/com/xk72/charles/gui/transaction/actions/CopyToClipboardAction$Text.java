/*
 * Copies a fixed string captured when the action is created.
 */
package com.xk72.charles.gui.transaction.actions;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class CopyToClipboardAction$Text extends CopyToClipboardAction
{
  private final String text;

  public CopyToClipboardAction$Text(String text)
  {
    super("复制选择");
    this.text = text;
  }

  protected Transferable getBody()
  {
    return new StringSelection(text);
  }
}
