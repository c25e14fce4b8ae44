package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;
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
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared by the stand-ins for the HTTPS hosts this machine cannot reach (UpdateServerStandIn,
 * ValidatorServiceStandIn): a server on 127.0.0.1 and a self-signed certificate for the host.
 */
final class StandInServers {

    private StandInServers() {
    }

    /** A server on 127.0.0.1: HTTPS with the context given, else plain HTTP. Not yet started. */
    static HttpServer create(int port, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (ssl == null) {
            return HttpServer.create(address, 10);
        }
        HttpsServer server = HttpsServer.create(address, 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** A certificate for the host, written to the trust store (password "changeit") for the application. */
    static SSLContext sslContext(String host, String trustStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyPair keyPair = new KeyMaterialSource().generateKeyPair();
        X500Name name = new X500Name("CN=" + host);
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L * 30),
                name, keyPair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(host, certificate);
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, password);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry(host, keyPair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
