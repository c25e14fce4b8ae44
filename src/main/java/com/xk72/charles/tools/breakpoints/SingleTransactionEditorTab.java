/*
 * Builds a breakpoint view with a single editable request tab, using the factory's request editors
 * and request body editors.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.RequestEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public final class SingleTransactionEditorTab extends BreakpointViewPanel {
  
  public SingleTransactionEditorTab(SelectionListener eventListener) {
    super(eventListener);
       
    List viewers = TransactionViewerFactory.createRequestEditors(true);
    // The first editor from the factory list is cast to TransactionViewer and used as the default
    // view, so the list must not be empty.
    requestEditor = new RequestEditorPanel(viewers, TransactionViewerFactory.createRequestBodyEditors(), (TransactionViewer) viewers.get(0), true);
    tabbedPane.add(requestEditor.getComponent(), "编辑 " + requestEditor.getTitle());
  }

}
