package com.xk72.charles.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import javax.crypto.spec.SecretKeySpec;

import com.xk72.util.IOUtils;

/**
 * Passwords kept between runs as secret entries of a PKCS#12 key store in the data folder. The
 * store has a fixed passphrase (there is no master password to ask for), so it keeps passwords out
 * of plain text but relies on the folder's permissions for protection.
 */
public class KeystorePasswordStore implements PasswordStore {
    /**
     * Protects both the file and every entry. Changing it makes existing files fail to load, which
     * raises CharlesPasswordStoreException.
     */
    private static final char[] STORE_PASSWORD = "proxy-password-store".toCharArray();

    private final File file;
    private final KeyStore keyStore;

    public KeystorePasswordStore(File file) throws CharlesPasswordStoreException {
        this.file = file;
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            // A missing file starts an empty store; the file is first written by write.
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, STORE_PASSWORD);
                }
            } else {
                keyStore.load(null, null);
            }
        } catch (GeneralSecurityException | IOException e) {
            // A wrong passphrase or a corrupt file ends here.
            throw new CharlesPasswordStoreException("无法打开密码存储: " + file, e);
        }
    }

    @Override
    public synchronized char[] read(String key) throws CharlesPasswordStoreException {
        try {
            Key entry = keyStore.getKey(key, STORE_PASSWORD);
            if (entry == null) {
                return null;
            }
            // The entry bytes are the password in UTF-8, so "é" is two bytes and decodes back to
            // one char.
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(entry.getEncoded()));
            char[] result = new char[chars.remaining()];
            chars.get(result);
            return result;
        } catch (GeneralSecurityException e) {
            throw new CharlesPasswordStoreException("无法读取密码", e);
        }
    }

    @Override
    public synchronized void write(String key, char[] password) throws CharlesPasswordStoreException {
        try {
            // An empty password deletes the entry, so read then gives null rather than an empty
            // array.
            if (password == null || password.length == 0) {
                if (keyStore.containsAlias(key)) {
                    keyStore.deleteEntry(key);
                }
            } else {
                ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
                byte[] encoded = new byte[bytes.remaining()];
                bytes.get(encoded);
                // "AES" is only the algorithm name SecretKeySpec requires; the key length is the
                // password's byte length.
                keyStore.setEntry(key, new KeyStore.SecretKeyEntry(new SecretKeySpec(encoded, "AES")),
                        new KeyStore.PasswordProtection(STORE_PASSWORD));
            }
            // The whole store is rewritten on every write. If saving fails, the change still stays
            // in memory.
            IOUtils.writeFile(file, out -> {
                try {
                    keyStore.store(out, STORE_PASSWORD);
                } catch (GeneralSecurityException e) {
                    // Wrapped because the callback may only throw IOException; it surfaces as
                    // CharlesPasswordStoreException.
                    throw new IOException(e);
                }
            });
        } catch (GeneralSecurityException | IOException e) {
            throw new CharlesPasswordStoreException("无法保存密码", e);
        }
    }
}
