package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.editors.HeadersEditor;
import com.xk72.charles.gui.transaction.editors.HexBodyEditor;
import com.xk72.charles.gui.transaction.editors.ImageBodyEditor;
import com.xk72.charles.gui.transaction.editors.OverviewEditor;
import com.xk72.charles.gui.transaction.editors.RawEditor;
import com.xk72.charles.gui.transaction.editors.TextBodyEditor;
import com.xk72.charles.gui.transaction.editors.XMLBodyEditor;
import com.xk72.charles.gui.transaction.editors.XMLTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JSONTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.UrlEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CompressedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CssViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ImageViewer;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptViewer;
import com.xk72.charles.gui.transaction.viewers.gen.OldCookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextViewer;
import com.xk72.charles.gui.transaction.viewers.gen.UrlEncodedViewer;
import com.xk72.charles.gui.transaction.viewers.gen.XMLTextViewer;
import com.xk72.charles.gui.transaction.viewers.gen.XMLTreeViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONTreeViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufBodyEditorBase;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeBodyEditorBase;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketBodyViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the viewers (and editors) of the request and response panels. A viewer instance holds
 * its component, so each panel gets its own set.
 */
public final class TransactionViewerFactory {
    private TransactionViewerFactory() {
    }

    /** Viewers of the headers side: headers, cookies, authentication, raw. */
    public static List<TransactionViewer> createRequestViewers() {
        // A new mutable list on each call, so callers can add viewers to it, as
        // createResponseBodyViewers does.
        return new ArrayList<>(Arrays.asList(new HeadersViewer(), new OldCookieViewer(), new AuthenticationViewer(), new RawViewer()));
    }

    public static List<TransactionViewer> createResponseViewers() {
        // Same as the request set except that the cookie viewer is the Set-Cookie one.
        return new ArrayList<>(Arrays.asList(new HeadersViewer(), new SetCookieViewer(), new AuthenticationViewer(), new RawViewer()));
    }

    public static List<TransactionViewer> createRequestBodyViewers() {
        return createBodyViewers();
    }

    public static List<TransactionViewer> createResponseBodyViewers() {
        List<TransactionViewer> viewers = createBodyViewers();
        // Added after the common body viewers. Tab order still follows each viewer's position.
        viewers.add(new SWFBodyViewer());
        viewers.add(new FLVBodyViewer());
        return viewers;
    }

    private static List<TransactionViewer> createBodyViewers() {
        // List order decides tab order only among equal positions. It also decides which matching
        // viewer is the first to get a "view as" config.
        return new ArrayList<>(Arrays.asList(new TextViewer(), new HexBodyViewer(), new CompressedBodyViewer(),
                new UrlEncodedViewer(), new MultipartViewer(), new JSONTreeViewer(), new JSONTextViewer(),
                new XMLTreeViewer(), new XMLTextViewer(), new HtmlViewer(), new CssViewer(), new JavaScriptViewer(),
                new ImageViewer(), new ProtobufTreeBodyEditorBase(), new ProtobufBodyEditorBase(), new AMFBodyViewer(),
                new WebSocketBodyViewer()));
    }

    /** Editors of the headers side; {@code overview} adds the overview editor. */
    public static List<TransactionViewer> createRequestEditors(boolean overview) {
        // When included, the overview editor sits between the headers and raw editors.
        List<TransactionViewer> editors = new ArrayList<>();
        editors.add(new HeadersEditor());
        if (overview) {
            editors.add(new OverviewEditor());
        }
        editors.add(new RawEditor());
        return editors;
    }

    public static List<TransactionViewer> createRequestBodyEditors() {
        return new ArrayList<>(Arrays.asList(new TextBodyEditor(), new UrlEncodedBodyEditor(), new MultipartBodyEditor(),
                new HexBodyEditor(), new XMLBodyEditor(), new XMLTreeBodyEditor(), new ImageBodyEditor(), new AMFBodyEditor(),
                new JSONBodyEditor(), new JSONTreeBodyEditor(), new ProtocolBuffersBodyEditor(), new ProtocolBuffersTreeBodyEditor()));
    }
}
