package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the update server (https://www.vendor.example/latest.do and latest-auto.do), which
 * this machine cannot reach. It answers every check with the version given, over HTTPS on
 * 127.0.0.1, with a certificate for www.vendor.example that it writes to a trust store.
 *
 * <pre>java -cp JAR com.xk72.charles.UpdateServerStandIn VERSION [PORT (443)] [TRUSTSTORE (update-truststore.p12)]</pre>
 *
 * The application reaches it unchanged through the JVM's name resolution and trust settings:
 * {@code -Djdk.net.hosts.file=F} (F holding "127.0.0.1 www.vendor.example"),
 * {@code -Djavax.net.ssl.trustStore=TRUSTSTORE -Djavax.net.ssl.trustStorePassword=changeit}.
 * An empty VERSION answers with an empty body ("no newer version").
 */
public final class UpdateServerStandIn {
    private static final String HOST = "www.vendor.example";

    public static void main(String[] args) throws Exception {
        String version = args.length > 0 ? args[0] : "";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String trustStore = args.length > 2 ? args[2] : "update-truststore.p12";

        HttpServer server = StandInServers.create(port, StandInServers.sslContext(HOST, trustStore));
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
            byte[] body = (version.isEmpty() ? "" : version + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("更新服务器替身: https://" + HOST + ":" + port + "/ (127.0.0.1), 版本 " + version + ", 信任库 " + trustStore);
    }
}
