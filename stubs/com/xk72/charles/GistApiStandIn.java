package com.xk72.charles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the GitHub Gist API (POST {api}/gists), which this machine cannot reach. It keeps
 * the Gists posted with a token ("Authorization: token ..."), answers as GitHub does (201 with
 * id and html_url) and shows each Gist's files at its html_url.
 *
 * <pre>java -cp JAR com.xk72.charles.GistApiStandIn [PORT (8091)]</pre>
 *
 * The application reaches it through its own settings: Tools > Publish Gist Settings, "Use GitHub
 * Enterprise" with the location http://127.0.0.1:PORT (the API is then at /api/v3).
 */
public final class GistApiStandIn {
    private final Map<String, JSONObject> gists = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;

    public GistApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GistApiStandIn standIn = new GistApiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Gist API 替身: http://127.0.0.1:" + standIn.getPort() + " (GitHub 企业版位置)");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The Gists posted so far, by id: the JSON as posted. */
    public Map<String, JSONObject> getGists() {
        return gists;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if ("POST".equals(exchange.getRequestMethod()) && path.matches("(/api/v3)?/gists/?")) {
            // Only the form of the header is checked, so any token passes here, while GitHub
            // answers 401 for a token it does not know.
            if (auth == null || !auth.matches("(?i)(token|bearer) \\S+")) {
                reply(exchange, 401, "application/json", new JSONObject().put("message", "Requires authentication").toString());
                return;
            }
            JSONObject gist = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!gist.has("files") || gist.getJSONObject("files").isEmpty()) {
                reply(exchange, 422, "application/json", new JSONObject().put("message", "Validation Failed").toString());
                return;
            }
            String id = Integer.toHexString(0x1000 + ids.incrementAndGet());
            gists.put(id, gist);
            String base = "http://127.0.0.1:" + getPort();
            reply(exchange, 201, "application/json", new JSONObject().put("id", id).put("url", base + "/api/v3/gists/" + id)
                    .put("html_url", base + "/gist/" + id).put("public", gist.optBoolean("public")).put("files", gist.getJSONObject("files")).toString());
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/gist/") && gists.containsKey(path.substring(6))) {
            JSONObject gist = gists.get(path.substring(6));
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Gist</title></head><body><h1>")
                    .append(escape(gist.optString("description"))).append("</h1>");
            JSONObject files = gist.getJSONObject("files");
            for (String name : files.keySet()) {
                html.append("<h2>").append(escape(name)).append("</h2><pre>").append(escape(files.getJSONObject(name).optString("content"))).append("</pre>");
            }
            reply(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
        } else {
            reply(exchange, 404, "application/json", new JSONObject().put("message", "Not Found").toString());
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
