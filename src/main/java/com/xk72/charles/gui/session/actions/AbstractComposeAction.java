/*
 * Adds a new, editable request transaction to a session, built from a URL, a method, an optional
 * content type and a protocol version. compose builds the request with the static
 * buildTransaction, wraps it in an EditableTransaction, flags it with a Boolean.TRUE property and
 * hands it to the session. Subclasses supply actionPerformed, which gathers the inputs before
 * calling compose.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.net.URL;
import java.util.Date;

import javax.swing.AbstractAction;

public abstract class AbstractComposeAction extends AbstractAction
{
    /**
     * Shared zero-length array used as the body of every composed request.
     */
    private static final byte[] EMPTY_BODY = new byte[0];

    private final Session session;

    public AbstractComposeAction(String title, Session session)
    {
        super(title);
        this.session = session;
    }


    public void compose(URL url, String method, String contentType, String protocolVersion)
    {
        Transaction t = buildTransaction(url, method, contentType, protocolVersion);
        EditableTransaction newTransaction = new EditableTransaction(t);
        newTransaction.putProperty("选择", Boolean.TRUE);
        session.addEditableTransaction(newTransaction);
    }

    public static Transaction buildTransaction(URL url, String method, String contentType, String protocolVersion)
    {
        Transaction t = new Transaction();
        t.setURL(url);
        // When the URL yields no protocol, "http" is used so the request line and fields always
        // have a scheme.
        if (t.getProtocol() == null || t.getProtocol().isEmpty())
            t.setProtocol("http");
        // An empty path becomes "/", so a bare host URL still produces a valid request target.
        if (t.getFile() == null || t.getFile().isEmpty())
            t.setFile("/");
        t.setStartTime(new Date());
        t.setMethod(method);

        HttpFields fields;
        // Only the exact string "HTTP/2.0" selects HTTP/2 fields. A null version falls back to
        // "HTTP/1.1", and any other string, such as "HTTP/1.0", is passed through unchanged.
        if ("HTTP/2.0".equals(protocolVersion))
        {
            fields = new Http2Fields();
            t.setProtocolVersion("HTTP/2.0");
        }
        else
        {
            fields = new HttpFields();
            t.setProtocolVersion(protocolVersion == null? "HTTP/1.1":protocolVersion);
        }
        fields.setRequestFields(method, t.getProtocol(), url.getHost(), url.getPort(), t.getFile(), t.getProtocolVersion(), false);
        // getPort returns -1 when the URL has no explicit port, so the Host value is just the
        // host; port 8080 gives "host:8080".
        fields.setHost(url.getHost() + (url.getPort() < 0? "":":" + url.getPort()));
        fields.setField("User-Agent", "Charles/" + CharlesContext.getInstance().getVersionName());
        // A null or empty content type adds no Content-Type header at all.
        if (contentType != null && !contentType.isEmpty())
            fields.setField("Content-Type", contentType);
        t.setRequestHeader(fields);
        t.setRequestBody(EMPTY_BODY);
        return t;
    }
}
