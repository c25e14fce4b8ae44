package com.xk72.charles.ssl;

import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.PasswordStore;
import com.xk72.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The secure store of imported certificates with their private keys (client certificates, server
 * certificates, a custom root): a PKCS#12 file protected by a password the user chooses. The
 * password is kept in the password store so the store opens by itself on later runs.
 */
public class SSLCertificateStore {
    private static final Logger LOG = Logger.getLogger(SSLCertificateStore.class.getName());
    /**
     * The key under which the store's password is kept in the password store.
     */
    private static final String PASSWORD_KEY = "SSLCertificateStore";

    private final File file;
    private final PasswordStore passwords;
    private final List<SSLCertificateStoreStateListener> listeners = new CopyOnWriteArrayList<>();
    private KeyStore keyStore;
    /**
     * A copy, kept while unlocked; it protects both the file and each key entry.
     */
    private char[] password;

    public SSLCertificateStore(File file, PasswordStore passwords) {
        this.file = file;
        this.passwords = passwords;
        // Opens by itself only when the file exists and a password store is given; any failure is
        // logged and leaves it locked.
        if (file.isFile() && passwords != null) {
            try {
                char[] saved = passwords.read(PASSWORD_KEY);
                if (saved != null) {
                    // A saved password that no longer fits makes unlock return false, and the
                    // store stays locked without a message.
                    unlock(saved);
                }
            } catch (CharlesPasswordStoreException | GeneralSecurityException | IOException e) {
                LOG.log(Level.WARNING, "无法自动解锁证书存储", e);
            }
        }
    }

    /** Every certificate in the file that has a private key; a null password opens a file without one. */
    public static List<ClientCertificate> load(File file, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        // Keys are read with the same password as the file; null becomes an empty password.
        return entries(store, password == null ? new char[0] : password);
    }

    private static List<ClientCertificate> entries(KeyStore store, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        List<ClientCertificate> result = new ArrayList<>();
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                Key key = store.getKey(alias, password);
                // Only private keys count; other entry kinds are skipped.
                if (key instanceof PrivateKey) {
                    result.add(new ClientCertificate(alias, store.getCertificate(alias), key, store.getCertificateChain(alias)));
                }
            }
        }
        return result;
    }

    /**
     * A file deleted outside this class turns LOCKED into UNINITIALISED.
     */
    public synchronized SSLCertificateStore$State getState() {
        if (keyStore != null) {
            return SSLCertificateStore$State.UNLOCKED;
        }
        return file.isFile() ? SSLCertificateStore$State.LOCKED : SSLCertificateStore$State.UNINITIALISED;
    }

    public void addStateListener(SSLCertificateStoreStateListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(SSLCertificateStoreStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called outside the lock, so listeners run without holding it.
     */
    private void fireStateChanged() {
        SSLCertificateStore$State state = getState();
        for (SSLCertificateStoreStateListener listener : listeners) {
            listener.stateChanged(state);
        }
    }

    /** Makes a new, empty store protected by the password. */
    public void create(char[] newPassword) throws GeneralSecurityException, IOException {
        synchronized (this) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading from null makes an empty key store.
            store.load(null, null);
            keyStore = store;
            // A copy, so the caller may wipe its own array.
            password = newPassword.clone();
            save();
        }
        // Done outside the lock, after the new state is in place.
        rememberPassword();
        fireStateChanged();
    }

    /** False if the password is wrong. */
    public boolean unlock(char[] attempt) throws GeneralSecurityException, IOException {
        synchronized (this) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, attempt);
            } catch (IOException e) {
                // A wrong password comes out of PKCS12 loading as an IOException with a security
                // cause; other I/O failures, a missing file too, are thrown.
                if (e.getCause() instanceof UnrecoverableKeyException || e.getCause() instanceof GeneralSecurityException) {
                    return false;
                }
                throw e;
            }
            keyStore = store;
            password = attempt.clone();
        }
        rememberPassword();
        fireStateChanged();
        return true;
    }

    /** Throws the store and everything in it away. */
    public void reset() {
        synchronized (this) {
            keyStore = null;
            password = null;
            // The delete result is ignored; getState goes by whether the file still exists.
            file.delete();
        }
        try {
            if (passwords != null) {
                passwords.write(PASSWORD_KEY, null);
            }
        } catch (CharlesPasswordStoreException e) {
            LOG.log(Level.WARNING, "无法删除证书存储密码", e);
        }
        fireStateChanged();
    }

    private void rememberPassword() {
        try {
            if (passwords != null) {
                passwords.write(PASSWORD_KEY, password);
            }
        } catch (CharlesPasswordStoreException e) {
            LOG.log(Level.WARNING, "无法保存证书存储密码", e);
        }
    }

    public synchronized List<ClientCertificate> getCertificates() throws GeneralSecurityException {
        // Always a new list, so callers may remove from it, as getServerCertificates does.
        return keyStore == null ? new ArrayList<>() : entries(keyStore, password);
    }

    /** The stored entry, or null if the alias is unknown or the store is locked. */
    public synchronized ClientCertificate getCertificate(String alias) throws GeneralSecurityException {
        if (keyStore == null || alias == null || !keyStore.isKeyEntry(alias)) {
            return null;
        }
        return new ClientCertificate(alias, keyStore.getCertificate(alias), keyStore.getKey(alias, password),
                keyStore.getCertificateChain(alias));
    }

    /**
     * The stored copy of the certificate (its name is its alias in the store); a certificate not
     * yet stored is added first.
     */
    public synchronized ClientCertificate findCertificate(ClientCertificate certificate) throws GeneralSecurityException, IOException {
        requireUnlocked();
        // Looks the certificate up by value; an alias holding it without a private key counts as
        // not stored.
        String alias = keyStore.getCertificateAlias(certificate.getCertificate());
        if (alias == null || !keyStore.isKeyEntry(alias)) {
            // A random alias, so a new entry never replaces an existing one.
            alias = UUID.randomUUID().toString();
            // Without a chain, the certificate alone is stored as its chain.
            Certificate[] chain = certificate.getChain() != null && certificate.getChain().length > 0
                    ? certificate.getChain() : new Certificate[]{certificate.getCertificate()};
            // The key is protected with the store's password, the same one entries reads it back
            // with.
            keyStore.setKeyEntry(alias, certificate.getPrivateKey(), password, chain);
            save();
        }
        return getCertificate(alias);
    }

    public synchronized void removeCertificate(String alias) throws GeneralSecurityException, IOException {
        requireUnlocked();
        // An unknown alias changes nothing and does not rewrite the file.
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
            save();
        }
    }

    private void requireUnlocked() throws KeyStoreException {
        if (keyStore == null) {
            throw new KeyStoreException("证书存储已锁定");
        }
    }

    private void save() throws IOException {
        // The whole store is written again on each change.
        IOUtils.writeFile(file, out -> {
            try {
                keyStore.store(out, password);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
    }
}
