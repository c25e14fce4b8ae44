/*
 * Copies the decoded response body. A viewable, non-empty response goes as binary data and
 * anything else as text.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.gen.ResponseViewerChecker;
import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

public class CopyToClipboardAction$Response extends CopyToClipboardAction
{
  private final Transaction transaction;

  public CopyToClipboardAction$Response(Transaction transaction)
  {
    super("复制响应");
    this.transaction = transaction;
  }

  protected Transferable getBody() throws IOException
  {
    // All three checks must pass: a header exists, the size is above 0, and the viewer checker
    // accepts it. Otherwise the text path below is used, which may return null.
    if (transaction.getResponseHeader() != null && transaction.getResponseSize() > 0 && ResponseViewerChecker.isViewable(transaction))
      return new BinaryTransferable(transaction.getDecodedResponseBody());

    String text = transaction.getDecodedResponseBodyAsString();
    return text != null ? new StringSelection(text) : null;
  }
}
