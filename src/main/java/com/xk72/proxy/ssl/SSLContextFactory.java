package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * SSL contexts for both sides of a decrypted connection: towards the client, the server certificate
 * imported for the host or else one made now and signed by the root CA; towards the server, a
 * context that accepts any server certificate, since the proxy only observes, and presents the
 * client certificate configured for the location.
 */
public final class SSLContextFactory {
    private static final String KEYSTORE_PASSWORD = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
    private static final Logger LOG = Logger.getLogger(SSLContextFactory.class.getName());
    private static final Map<String, SSLContext> serverContexts = new ConcurrentHashMap<>();
    /** Contexts presenting an imported certificate, by its alias in the certificate store. */
    private static final Map<String, SSLContext> importedContexts = new ConcurrentHashMap<>();
    private static volatile KeyPair hostKeys;
    private static volatile SSLContext clientContext;

    private SSLContextFactory() {
    }

    /** The password of the key stores holding the generated host certificates. */
    public static String getKeyStorePassword() {
        return KEYSTORE_PASSWORD;
    }

    public static SSLContext createServerContext(String host) {
        ClientCertificate imported = serverCertificate(host);
        if (imported != null) {
            return imported(imported);
        }
        String name = host == null ? "localhost" : host;
        return serverContexts.computeIfAbsent(name, h -> build(new X500Name("CN=" + h), names(h, null)));
    }

    /** A certificate with the subject and alternative names of the server's own, and host besides. */
    public static SSLContext createServerContextFromCertificate(X509Certificate upstream, String host) {
        String key = upstream.getSubjectX500Principal().getName() + "|" + upstream.getSerialNumber() + "|" + host;
        return serverContexts.computeIfAbsent(key, k -> {
            try {
                return build(new JcaX509CertificateHolder(upstream).getSubject(), names(host, upstream));
            } catch (Exception e) {
                throw new IllegalStateException("无法复制服务器证书: " + e, e);
            }
        });
    }

    /** Forgets the host certificates made so far, as they are signed by a root that has changed. */
    public static void clearServerContexts() {
        serverContexts.clear();
    }

    /** Presents the enabled client certificate whose location matches host:port, if any. */
    public static SSLContext createClientContext(String host, int port) {
        ClientCertificate certificate = clientCertificate(host, port);
        if (certificate != null) {
            return imported(certificate);
        }
        SSLContext ctx = clientContext;
        if (ctx == null) {
            try {
                ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{new TrustAll()}, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            clientContext = ctx;
        }
        return ctx;
    }

    private static ClientCertificate clientCertificate(String host, int port) {
        CharlesContext ctx = CharlesContext.getInstance();
        ClientSSLCertificate match = host == null || ctx == null ? null : LocationMatcher.findMatch(new Location("https", host,
                String.valueOf(port), null, null), ctx.getConfiguration().getClientSSLCertificatesConfiguration().getCertificates());
        if (match == null || match.getCertificate() == null) {
            return null;
        }
        try {
            ClientCertificate stored = ctx.getSSLManager().getCertificateStore().getCertificate(match.getCertificate().getStoreAlias());
            if (stored == null) {
                LOG.warning("客户端证书 " + match.getCertificate().getName() + " 未用于 " + host + ":" + port + ": 证书存储已锁定或证书不存在");
            }
            return stored;
        } catch (GeneralSecurityException e) {
            LOG.log(Level.WARNING, "无法读取客户端证书 " + match.getCertificate().getName(), e);
            return null;
        }
    }

    /** The imported server certificate named for the host, else one named "*"; none while the store is locked. */
    private static ClientCertificate serverCertificate(String host) {
        CharlesContext ctx = CharlesContext.getInstance();
        if (host == null || ctx == null) {
            return null;
        }
        ClientCertificate fallback = null;
        try {
            for (ClientCertificate entry : ctx.getSSLManager().getServerCertificates()) {
                String name = ClientCertificate.getCommonName(((X509Certificate) entry.getCertificate()).getSubjectX500Principal());
                if ("*".equals(name)) {
                    fallback = entry;
                } else if (LocationMatcher.matches(new Location(null, host, null, null, null), new Location(name))) {
                    return entry;
                }
            }
        } catch (GeneralSecurityException e) {
            LOG.log(Level.WARNING, "无法读取服务器证书", e);
        }
        return fallback;
    }

    /** The imported server certificate for the host the client asked for, or null. */
    public static SSLContext importedServerContext(String host) {
        ClientCertificate imported = serverCertificate(host);
        return imported == null ? null : imported(imported);
    }

    private static SSLContext imported(ClientCertificate certificate) {
        return importedContexts.computeIfAbsent(certificate.getName(), alias -> context((PrivateKey) certificate.getPrivateKey(), certificate.getChain()));
    }

    private static List<GeneralName> names(String host, X509Certificate upstream) {
        List<GeneralName> names = new ArrayList<>();
        if (host != null) {
            names.add(new GeneralName(isAddress(host) ? GeneralName.iPAddress : GeneralName.dNSName, host));
        }
        try {
            if (upstream != null && upstream.getSubjectAlternativeNames() != null) {
                for (List<?> san : upstream.getSubjectAlternativeNames()) {
                    int type = (Integer) san.get(0);
                    if ((type == GeneralName.dNSName || type == GeneralName.iPAddress) && !((String) san.get(1)).equals(host)) {
                        names.add(new GeneralName(type, (String) san.get(1)));
                    }
                }
            }
        } catch (Exception e) {
            // keep the names found so far
        }
        return names;
    }

    private static boolean isAddress(String host) {
        return host.matches("[0-9.]+") || host.indexOf(':') >= 0;
    }

    private static SSLContext build(X500Name subject, List<GeneralName> names) {
        try {
            SSLManager manager = CharlesContext.getInstance().getSSLManager();
            X509Certificate ca = manager.getCACertificate();
            PrivateKey caKey = manager.getCAPrivateKey();
            KeyPair keys = hostKeys();
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new JcaX509CertificateHolder(ca).getSubject(), new BigInteger(64, new SecureRandom()),
                    new Date(now - 86400000L), new Date(now + 365L * 86400000L), subject, keys.getPublic());
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
            builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca));
            if (!names.isEmpty()) {
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
            }
            String algorithm = "EC".equals(caKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(caKey)));
            return context(keys.getPrivate(), new Certificate[]{cert, ca});
        } catch (Exception e) {
            throw new IllegalStateException("无法创建SSL证书 " + subject + ": " + e, e);
        }
    }

    /** A context presenting the key with its chain (to clients, or to servers asking for one) and trusting any peer. */
    private static SSLContext context(PrivateKey key, Certificate[] chain) {
        try {
            char[] password = KEYSTORE_PASSWORD.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("host", key, password, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), new TrustManager[]{new TrustAll()}, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("无法使用证书: " + e, e);
        }
    }

    /** One key pair serves every host certificate; making one per host would be slow. */
    private static KeyPair hostKeys() throws Exception {
        KeyPair keys = hostKeys;
        if (keys == null) {
            synchronized (SSLContextFactory.class) {
                if (hostKeys == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    hostKeys = generator.generateKeyPair();
                }
                keys = hostKeys;
            }
        }
        return keys;
    }

    private static final class TrustAll extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
