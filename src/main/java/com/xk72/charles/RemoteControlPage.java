package com.xk72.charles;

import com.renleto.export.JsonSessionExporter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.proxy.ProxyEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What the proxy answers itself: the root certificate at http://certs.example/ssl, and, when remote
 * control is on, a page at http://control.example/ that switches recording, throttling and
 * breakpoints, clears the recorded session and downloads it as a JSON session file.
 */
public final class RemoteControlPage {
    public static final String CONTROL_HOST = "control.example";
    public static final String CERTS_HOST = "certs.example";

    private final CharlesContext context;
    private final ProxyManager manager;
    /** The session recorded last: still cleared, downloaded and recorded into again after recording stops. */
    private volatile Session session;

    RemoteControlPage(CharlesContext context, ProxyManager manager) {
        this.context = context;
        this.manager = manager;
        // also a session recorded before the page is first asked for (the GUI's own session frame)
        manager.addPropertyChangeListener("recordingSession", e -> {
            // Null, meaning recording stopped, keeps the last session so it can still be
            // downloaded and resumed.
            if (e.getNewValue() != null) {
                session = (Session) e.getNewValue();
            }
        });
    }

    /** The whole response for the request, or null when the proxy passes it on. */
    public synchronized byte[] respond(ProxyEvent ev) throws IOException {
        // Only plain HTTP is answered here; HTTPS to these hosts passes on.
        if (!"http".equals(ev.getProtocol())) {
            return null;
        }
        String host = ev.getHost().toLowerCase();
        // The certificate is served even when remote control is off.
        if (host.equals(CERTS_HOST) && "/ssl".equals(ev.getPath())) {
            return response("application/x-x509-ca-cert", "",
                    Files.readAllBytes(context.getSSLManager().getCACertificateFile().toPath()));
        }
        // When off, requests to the control host go on to the network like any other.
        if (!host.equals(CONTROL_HOST) || !context.getConfiguration().getRemoteControlConfiguration().isEnabled()) {
            return null;
        }
        // the tools load after the proxy starts
        IBreakpointsTool breakpoints = context.getAllTools() == null ? null : context.getTool(IBreakpointsTool.class);
        String query = ev.getQuery() == null ? "" : ev.getQuery();
        if ("/session.chlsj".equals(ev.getPath())) {
            NodeCollector collector = new NodeCollector();
            // With no session yet, an empty one is exported.
            collector.collect(new ModelNode[]{session != null ? session : new Session()});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new JsonSessionExporter().export(collector, out);
            return response("application/json", "Content-Disposition: attachment; filename=\"session.chlsj\"\r\n", out.toByteArray());
        } else if (query.equals("recording=on")) {
            // Resumes recording into the last session rather than starting a new one.
            manager.setRecordingSession(session != null ? session : new Session());
        } else if (query.equals("recording=off")) {
            manager.setRecordingSession(null);
        } else if (query.startsWith("throttling=")) {
            // Any value other than "on" turns throttling off.
            manager.setThrottling(query.endsWith("=on"));
        } else if (query.startsWith("breakpoints=") && breakpoints != null) {
            breakpoints.activate(query.endsWith("=on"));
        } else if (query.equals("clear") && session != null) {
            session.clear();
        }
        // Built after the action, so the toggles show the new state.
        String html = "<html><head><meta charset=\"utf-8\"><title>远程控制</title></head><body><h1>远程控制</h1>"
                + toggle("记录", "recording", manager.getRecordingSession() != null)
                + toggle("节流", "throttling", manager.isThrottling())
                + (breakpoints == null ? "" : toggle("断点", "breakpoints", breakpoints.isActive()))
                + "<p><a href=\"/?clear\">清除会话</a> | <a href=\"/session.chlsj\">下载会话 (JSON)</a></p></body></html>\r\n";
        return response("text/html; charset=utf-8", "", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String toggle(String label, String name, boolean on) {
        return "<p>" + label + ": " + (on ? "开 <a href=\"/?" + name + "=off\">关闭</a>" : "关 <a href=\"/?" + name + "=on\">开启</a>") + "</p>";
    }

    private static byte[] response(String type, String headers, byte[] body) {
        // Each entry in headers must end in "\r\n". Content-Length counts body bytes, and the
        // connection closes after this one response.
        byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }
}
