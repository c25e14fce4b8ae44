/*
 * Builds the breakpoint view used when a response is paused: a request tab built from viewers and
 * an editable response tab. The response editor gets headers, raw and overview editors for the
 * parts outside the body, plus body editors for text, form, multipart, hex, XML, image, AMF, JSON
 * and protocol buffers content.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.RequestEditorPanel;
import com.xk72.charles.gui.transaction.ResponseEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.gui.transaction.editors.ImageBodyEditor;
import com.xk72.charles.gui.transaction.editors.RawEditor;
import com.xk72.charles.gui.transaction.editors.TextBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.ArrayList;
import java.util.List;

public final class ResponseBreakpointViewPanel extends BreakpointViewPanel {
   
  public ResponseBreakpointViewPanel(SelectionListener eventListener) {
    super(eventListener);

    // The request tab takes viewer lists from the factory, unlike the response tab, which takes
    // editors.
    requestEditor = new RequestEditorPanel(TransactionViewerFactory.createRequestViewers(), TransactionViewerFactory.createRequestBodyViewers(), true);
    
    // Editors for the non-body parts. Index 0 must stay the headers editor, because it is cast and
    // passed as the default view below.
    List noBodyEditors = new ArrayList<>();
    noBodyEditors.add(new com.xk72.charles.gui.transaction.editors.HeadersEditor());
    noBodyEditors.add(new RawEditor());
    noBodyEditors.add(new com.xk72.charles.gui.transaction.editors.OverviewEditor());
    
    List responseBodyEditors = new ArrayList<>();
    responseBodyEditors.add(new TextBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.urlencoded.UrlEncodedBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.HexBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.XMLBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.XMLTreeBodyEditor());
    responseBodyEditors.add(new ImageBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.json.JSONBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.json.JSONTreeBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor());
    responseBodyEditors.add(new com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersTreeBodyEditor());
    
    responseEditor = new ResponseEditorPanel(noBodyEditors, responseBodyEditors, (TransactionViewer) noBodyEditors.get(0), true);
    tabbedPane.add(requestEditor.getComponent(), requestEditor.getTitle());
    // Only the response tab's title carries the edit prefix, which marks the tab that edits.
    tabbedPane.add(responseEditor.getComponent(), "编辑 " + responseEditor.getTitle());
  }
  
}
