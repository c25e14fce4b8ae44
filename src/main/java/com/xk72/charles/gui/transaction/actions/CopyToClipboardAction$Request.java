/*
 * Copies the decoded request body as plain text, or copies nothing when there is no text.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class CopyToClipboardAction$Request extends CopyToClipboardAction
{
  private final Transaction transaction;

  public CopyToClipboardAction$Request(Transaction transaction)
  {
    super("复制请求");
    this.transaction = transaction;
  }

  protected Transferable getBody()
  {
    String text = transaction.getDecodedRequestBodyAsString();
    return text != null ? new StringSelection(text) : null;
  }
}
