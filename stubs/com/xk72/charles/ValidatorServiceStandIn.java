package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the W3C validator service (https://validator.w3.org/nu/?out=json, the Nu checker's
 * JSON interface), which this machine cannot reach. It checks what it can for real: XML and XHTML
 * well-formedness (the JDK's parser), HTML tag balance (void elements and optional end tags
 * allowed) and CSS syntax (comments, strings, braces, declarations); its answer has the Nu
 * checker's form: {"messages":[{"type":"error"|"info","subType":"warning","lastLine":..,
 * "firstColumn":..,"message":..}]}.
 *
 * <pre>java -cp JAR com.xk72.charles.ValidatorServiceStandIn [PORT (443)] [TRUSTSTORE (validator-truststore.p12)]</pre>
 *
 * The application reaches it unchanged: {@code -Djdk.net.hosts.file=F} (F holding
 * "127.0.0.1 validator.w3.org"), {@code -Djavax.net.ssl.trustStore=TRUSTSTORE
 * -Djavax.net.ssl.trustStorePassword=changeit}.
 */
public final class ValidatorServiceStandIn {
    private static final String HOST = "validator.w3.org";
    private static final Set<String> VOID = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta",
            "param", "source", "track", "wbr", "basefont", "frame", "isindex", "keygen");
    private static final Set<String> OPTIONAL_END = Set.of("html", "head", "body", "p", "li", "dt", "dd", "tr", "td", "th",
            "thead", "tbody", "tfoot", "option", "optgroup", "colgroup", "rb", "rt", "rp", "caption");
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<!\\[CDATA\\[.*?]]>|<![^>]*>|<\\?.*?\\?>|<(/?)([a-zA-Z][a-zA-Z0-9:-]*)((?:\"[^\"]*\"|'[^']*'|[^'\">])*)>", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String trustStore = args.length > 1 ? args[1] : "validator-truststore.p12";
        start(port, StandInServers.sslContext(HOST, trustStore));
        System.out.println("验证服务替身: https://" + HOST + ":" + port + "/nu/ (127.0.0.1), 信任库 " + trustStore);
    }

    /** Serves on 127.0.0.1: HTTPS with the context given, else plain HTTP. */
    public static HttpServer start(int port, SSLContext ssl) throws IOException {
        HttpServer server = StandInServers.create(port, ssl);
        // Every path, method and query gets a JSON answer here, whereas the Nu checker answers
        // with HTML unless the query asks for out=json.
        server.createContext("/", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = check(type == null ? "text/html" : type, body).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static JSONObject check(String contentType, String body) {
        JSONArray messages = new JSONArray();
        String type = contentType.toLowerCase();
        if (type.contains("css")) {
            checkCss(body, messages);
        } else if (type.contains("xml")) {
            checkXml(body, messages);
        } else if (type.contains("html")) {
            checkHtml(body, messages);
        } else {
            messages.put(new JSONObject().put("type", "non-document-error").put("message", "不支持的内容类型: " + contentType));
        }
        return new JSONObject().put("messages", messages);
    }

    private static void add(JSONArray messages, boolean error, int line, int col, String text) {
        // Nu checker messages also carry lastColumn, and where it can, firstLine and extract;
        // these carry only lastLine and firstColumn.
        JSONObject m = new JSONObject().put("type", error ? "error" : "info").put("lastLine", line).put("firstColumn", col).put("message", text);
        messages.put(error ? m : m.put("subType", "warning"));
    }

    private static void checkXml(String body, JSONArray messages) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            var reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(new DefaultHandler());
            reader.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                    add(messages, false, e.getLineNumber(), e.getColumnNumber(), e.getMessage());
                }

                public void error(SAXParseException e) {
                    add(messages, true, e.getLineNumber(), e.getColumnNumber(), e.getMessage());
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            reader.parse(new InputSource(new StringReader(body)));
        } catch (SAXParseException e) {
            add(messages, true, e.getLineNumber(), e.getColumnNumber(), e.getMessage());
        } catch (Exception e) {
            messages.put(new JSONObject().put("type", "non-document-error").put("message", e.toString()));
        }
    }

    private static int line(String text, int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private static int col(String text, int offset) {
        return offset - text.lastIndexOf('\n', offset - 1);
    }

    /**
     * Only tag balance and a leading doctype are checked, unlike the Nu checker, which also checks
     * attributes and which elements may appear where.
     */
    private static void checkHtml(String body, JSONArray messages) {
        if (!body.stripLeading().toLowerCase().startsWith("<!doctype")) {
            add(messages, false, 1, 1, "Start tag seen without seeing a doctype first. Expected \"<!DOCTYPE html>\".");
        }
        Deque<String> open = new ArrayDeque<>();
        Deque<Integer> openAt = new ArrayDeque<>();
        Matcher m = TAG.matcher(body);
        int from = 0;
        while (m.find(from)) {
            from = m.end();
            if (m.group(2) == null) {
                if (m.group().startsWith("<!--") && !m.group().endsWith("-->")) {
                    add(messages, true, line(body, m.start()), col(body, m.start()), "Unclosed comment.");
                }
                continue;
            }
            String name = m.group(2).toLowerCase();
            boolean end = !m.group(1).isEmpty();
            if (!end) {
                if (VOID.contains(name) || m.group(3).trim().endsWith("/")) {
                    continue;
                }
                open.push(name);
                openAt.push(m.start());
                if (name.equals("script") || name.equals("style")) {
                    // raw text up to the end tag
                    int close = body.toLowerCase().indexOf("</" + name, from);
                    from = close < 0 ? body.length() : close;
                }
            } else if (VOID.contains(name)) {
                add(messages, true, line(body, m.start()), col(body, m.start()), "Stray end tag \"" + name + "\".");
            } else if (!open.contains(name)) {
                add(messages, true, line(body, m.start()), col(body, m.start()), "Stray end tag \"" + name + "\".");
            } else {
                while (!open.peek().equals(name)) {
                    String unclosed = open.pop();
                    int at = openAt.pop();
                    if (!OPTIONAL_END.contains(unclosed)) {
                        add(messages, true, line(body, m.start()), col(body, m.start()),
                                "End tag \"" + name + "\" seen, but there were open elements: \"" + unclosed + "\" (line " + line(body, at) + ").");
                    }
                }
                open.pop();
                openAt.pop();
            }
        }
        while (!open.isEmpty()) {
            String unclosed = open.pop();
            int at = openAt.pop();
            if (!OPTIONAL_END.contains(unclosed)) {
                add(messages, true, line(body, at), col(body, at), "Unclosed element \"" + unclosed + "\".");
            }
        }
    }

    private static void checkCss(String body, JSONArray messages) {
        // blocks: true for a rule's declarations, false for an at-rule holding rules
        Deque<Boolean> blocks = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        int textStart = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '/' && i + 1 < body.length() && body.charAt(i + 1) == '*') {
                int close = body.indexOf("*/", i + 2);
                if (close < 0) {
                    add(messages, true, line(body, i), col(body, i), "Unterminated comment.");
                    return;
                }
                i = close + 1;
            } else if (c == '"' || c == '\'') {
                int close = i + 1;
                while (close < body.length() && body.charAt(close) != c && body.charAt(close) != '\n') {
                    close += body.charAt(close) == '\\' ? 2 : 1;
                }
                if (close >= body.length() || body.charAt(close) != c) {
                    add(messages, true, line(body, i), col(body, i), "Unterminated string.");
                    return;
                }
                text.append(body, i, close + 1);
                i = close;
            } else if (c == '{') {
                blocks.push(!text.toString().trim().startsWith("@") || text.toString().trim().matches("@(font-face|page)\\b.*"));
                text.setLength(0);
                textStart = i + 1;
            } else if (c == '}' || c == ';') {
                boolean declarations = !blocks.isEmpty() && blocks.peek();
                String declaration = text.toString().trim();
                // Any "name: value" passes here, whatever the property or value, while the Nu
                // checker also checks CSS properties and values.
                if (declarations && !declaration.isEmpty() && !declaration.matches("(?s)-{0,2}[a-zA-Z][\\w-]*\\s*:.*")) {
                    int at = textStart + text.indexOf(declaration);
                    add(messages, true, line(body, at), col(body, at), "Parse Error: \"" + declaration + "\" is not a declaration.");
                }
                text.setLength(0);
                textStart = i + 1;
                if (c == '}') {
                    if (blocks.isEmpty()) {
                        add(messages, true, line(body, i), col(body, i), "Parse Error: unexpected \"}\".");
                    } else {
                        blocks.pop();
                    }
                }
            } else {
                if (text.length() == 0 && Character.isWhitespace(c)) {
                    textStart = i + 1;
                    continue;
                }
                text.append(c);
            }
        }
        if (!blocks.isEmpty()) {
            add(messages, true, line(body, body.length()), col(body, body.length()), "Parse Error: missing \"}\" at end of style sheet.");
        }
    }
}
