package com.xk72.charles;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.ssl.KeyMaterialSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
        char[] password = "changeit".toCharArray();

        KeyPair keyPair = new KeyMaterialSource().generateKeyPair();
        X500Name name = new X500Name("CN=" + HOST);
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L * 30),
                name, keyPair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, certificate);
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, password);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry(HOST, keyPair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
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
