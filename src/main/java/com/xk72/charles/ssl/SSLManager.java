package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ConfigurationManager;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.util.IOUtils;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.OperatorCreationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The root CA that signs the certificates shown to clients while SSL proxying. It is made on first
 * use and kept in the data folder as PEM certificate, DER certificate and PEM private key. A root
 * chosen in the settings (from the certificate store) takes its place while the store is open.
 */
public class SSLManager {
    private static final Logger LOG = Logger.getLogger(SSLManager.class.getName());
    /**
     * The prefix of the three root files and the entry alias in the PKCS#12 export.
     */
    private static final String ALIAS = "charles-ssl-proxying";

    private final KeyMaterialSource keyMaterialSource;
    private final PKCS12CertificateLoader certificateLoader;
    private final File caDirectory;
    private SSLCertificateStore certificateStore;
    private X509Certificate caCertificate;
    private PrivateKey caPrivateKey;

    public SSLManager(KeyMaterialSource keyMaterialSource, PKCS12CertificateLoader certificateLoader) {
        this.keyMaterialSource = keyMaterialSource;
        this.certificateLoader = certificateLoader;
        // The data folder is read once, here.
        this.caDirectory = new File(ConfigurationManager.getDataDirectory(), "ca");
    }

    public PKCS12CertificateLoader getCertificateLoader() {
        return certificateLoader;
    }

    /**
     * Synchronized so only one store instance is ever made; without a context there is no password
     * store and it must be unlocked by hand.
     */
    public synchronized SSLCertificateStore getCertificateStore() {
        if (certificateStore == null) {
            certificateStore = new SSLCertificateStore(new File(ConfigurationManager.getDataDirectory(), "certificates.p12"),
                    CharlesContext.getInstance() != null ? CharlesContext.getInstance().getPasswordStore() : null);
        }
        return certificateStore;
    }

    /** The imported server certificates: the store's entries that are neither a client certificate nor the root. */
    public List<ClientCertificate> getServerCertificates() throws GeneralSecurityException {
        CharlesConfiguration cfg = CharlesContext.getInstance().getConfiguration();
        // Store aliases in use as client certificates or the root; every other entry counts as a
        // server certificate.
        Set<String> used = new HashSet<>();
        for (ClientSSLCertificate client : cfg.getClientSSLCertificatesConfiguration().getCertificates()) {
            if (client.getCertificate() != null) {
                used.add(client.getCertificate().getStoreAlias());
            }
        }
        if (cfg.getProxyConfiguration().getSSLRootCertificate() != null) {
            used.add(cfg.getProxyConfiguration().getSSLRootCertificate().getStoreAlias());
        }
        List<ClientCertificate> certificates = getCertificateStore().getCertificates();
        // Entry names are their store aliases, so they compare directly with the configured
        // aliases.
        certificates.removeIf(c -> used.contains(c.getName()));
        return certificates;
    }

    /** The root certificate as PEM. */
    public File getCACertificateFile() {
        // Makes sure the built-in root exists; these files are always the built-in root, even when
        // a custom root is set.
        ensureRootCertificate();
        return new File(caDirectory, ALIAS + "-certificate.pem");
    }

    /** The root certificate as DER. */
    public File getCrtFile() {
        ensureRootCertificate();
        return new File(caDirectory, ALIAS + "-certificate.crt");
    }

    /** The root's private key as unencrypted PKCS#8 PEM. */
    public File getPrivateKeyFile() {
        ensureRootCertificate();
        return new File(caDirectory, ALIAS + "-private-key.pem");
    }

    public X509Certificate getCACertificate() {
        // The custom root wins only while the store is open and holds the alias; otherwise the
        // built-in root is used.
        ClientCertificate custom = customRoot();
        if (custom != null) {
            return (X509Certificate) custom.getCertificate();
        }
        ensureRootCertificate();
        return caCertificate;
    }

    public PrivateKey getCAPrivateKey() {
        ClientCertificate custom = customRoot();
        if (custom != null) {
            return (PrivateKey) custom.getPrivateKey();
        }
        ensureRootCertificate();
        return caPrivateKey;
    }

    /** Replaces the built-in root with a new one; clients must trust the new one afterwards. */
    public synchronized void resetRootCertificate() {
        // Delete results are ignored; with the cache cleared and the files gone, a new root is
        // made.
        new File(caDirectory, ALIAS + "-certificate.pem").delete();
        new File(caDirectory, ALIAS + "-certificate.crt").delete();
        new File(caDirectory, ALIAS + "-private-key.pem").delete();
        caCertificate = null;
        caPrivateKey = null;
        ensureRootCertificate();
        // Cached server contexts hold certificates signed by the old root.
        SSLContextFactory.clearServerContexts();
    }

    /**
     * Writes the root certificate and its key as PKCS#12; a null file writes to standard output.
     * False if there is no root certificate.
     */
    public boolean exportPkcs12(char[] password, File file) throws UnrecoverableKeyException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, OperatorCreationException, IOException {
        X509Certificate certificate = getCACertificate();
        PrivateKey key = getCAPrivateKey();
        // Both are null when no root could be made.
        if (certificate == null || key == null) {
            return false;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The key is protected by the same password as the file.
        store.setKeyEntry(ALIAS, key, password, new Certificate[]{certificate});
        if (file == null) {
            // Standard output is flushed but not closed.
            store.store(System.out, password);
            System.out.flush();
        } else {
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, password);
            }
        }
        return true;
    }

    private ClientCertificate customRoot() {
        CharlesContext ctx = CharlesContext.getInstance();
        CertificateConfiguration root = ctx != null && ctx.getConfiguration() != null
                ? ctx.getConfiguration().getProxyConfiguration().getSSLRootCertificate() : null;
        // No configured root, or one without a store alias, means the built-in root.
        if (root == null || root.getStoreAlias() == null) {
            return null;
        }
        try {
            return getCertificateStore().getCertificate(root.getStoreAlias());
        } catch (GeneralSecurityException e) {
            LOG.log(Level.WARNING, "无法读取自定义根证书", e);
            return null;
        }
    }

    /** Loads the root from the data folder, making a new one if it is missing, unreadable or expired. */
    private synchronized void ensureRootCertificate() {
        // An in-date cached root is reused; an expired one is loaded again or replaced.
        if (caCertificate != null && caCertificate.getNotAfter().after(new Date())) {
            return;
        }
        File pem = new File(caDirectory, ALIAS + "-certificate.pem");
        File keyFile = new File(caDirectory, ALIAS + "-private-key.pem");
        try {
            // Both PEM files are needed; the DER file is not read.
            if (pem.isFile() && keyFile.isFile()) {
                X509Certificate certificate;
                try (InputStream in = new FileInputStream(pem)) {
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                }
                // An expired root on disk is replaced by a new one.
                if (certificate.getNotAfter().after(new Date())) {
                    caCertificate = certificate;
                    caPrivateKey = readPrivateKey(keyFile);
                    return;
                }
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LOG.log(Level.WARNING, "无法加载根证书, 将创建新的根证书", e);
        }
        try {
            // A new key pair each time, so clients must trust the new root again.
            KeyPair keyPair = keyMaterialSource.generateKeyPair();
            X509Certificate certificate = keyMaterialSource.createRootCertificate(keyPair);
            // Checked before any file is written.
            if (!IOUtils.canWrite(caDirectory)) {
                throw new IOException("无法写入目录: " + caDirectory);
            }
            IOUtils.writeFile(pem, out -> writePem(out, certificate));
            IOUtils.writeFile(new File(caDirectory, ALIAS + "-certificate.crt"), out -> {
                try {
                    out.write(certificate.getEncoded());
                } catch (CertificateException e) {
                    throw new IOException(e);
                }
            });
            // With no encryptor the key is written as unencrypted PKCS#8.
            IOUtils.writeFile(keyFile, out -> writePem(out, new JcaPKCS8Generator(keyPair.getPrivate(), null)));
            // Read access is first removed for everyone and then given back to the owner alone.
            keyFile.setReadable(false, false);
            keyFile.setReadable(true, true);
            // The cache is set only after all three files are written; on failure it stays
            // unchanged and callers may get null.
            caCertificate = certificate;
            caPrivateKey = keyPair.getPrivate();
            LOG.info("已创建新的根证书: " + certificate.getSubjectX500Principal());
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            LOG.log(Level.SEVERE, "无法创建根证书", e);
        }
    }

    private static void writePem(OutputStream out, Object value) throws IOException {
        // The writer is flushed but not closed, leaving the stream to its owner.
        JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
        writer.writeObject(value);
        writer.flush();
    }

    private static PrivateKey readPrivateKey(File file) throws IOException {
        try (Reader reader = new FileReader(file, StandardCharsets.US_ASCII); PEMParser parser = new PEMParser(reader)) {
            Object value = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // PEMKeyPair covers the traditional key form; PrivateKeyInfo covers PKCS#8, which
            // ensureRootCertificate writes.
            if (value instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) value).getPrivate();
            }
            if (value instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) value);
            }
            // An empty file, an encrypted key or any other object ends here.
            throw new IOException("不是私钥: " + file);
        }
    }
}
