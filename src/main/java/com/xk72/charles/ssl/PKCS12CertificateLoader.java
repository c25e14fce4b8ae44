package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.FilePasswordStore;
import com.xk72.charles.store.PasswordStore;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads SSL certificates from a PKCS12 file, handling requesting password from the user if necessary.
 */
public class PKCS12CertificateLoader {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.ssl.PKCS12CertificateLoader");

    private transient FilePasswordStore fileStore = new FilePasswordStore();
    private final PasswordStore passwordStore = CharlesContext.getInstance().getPasswordStore();

    /**
     * Looks up a saved password for the file's absolute path, first in the file store, then in the
     * password store, and asks the user only when neither has one. A null return means the user
     * cancelled.
     */
    private char[] getPassword(String alias, File file, String reason, boolean secondTry, Dialog owner) {
        char[] password;

        //
        // Attempt to read from file store first
        //
        String path = file.getAbsolutePath();

        try {
            password = fileStore.read(path);

        } catch (CharlesPasswordStoreException e) {
            password = null; // Not saved
        }

        //
        // Failed, attempt to read from password store
        //
        if (password == null) {
            try {
                password = passwordStore.read(path);

            } catch (CharlesPasswordStoreException e) {
                // A store that can't be reached is logged and otherwise treated as having no saved
                // password, so the user is still asked.
                logger.log(Level.WARNING, "无法访问密码存储区", e);
            }
        }

        //
        // Still no password, request from user
        //
        if (password == null) {
            password = requestPassword(alias, file, reason, false, false, secondTry, owner);
        }

        return password;
    }

    /**
     * Load all certificates for given file.
     *
     * @param file the certificate file to load certificates from
     * @param reason a string to display to the user that details why they are being asked for the password
     * @param owner the Window that is the parent of any password dialog displayed
     * @return <code>null</code> if passphrase aborted or certificates can't be loaded
     */
    public final Collection<ClientCertificate> loadCertificates(File file, String alias, String reason, boolean secondTry, Dialog owner) {
        if (!file.exists()) {
            CharlesContext.getInstance().error("证书加载器", "证书文件不存在: " + file);
            return null;
        }

        try {
            char[] password = getPassword(alias, file, reason, secondTry, owner);
            if (password == null) {
                return null;
            }

            // Loops until the file loads or the user cancels. Each wrong password shows the dialog
            // again with previousWrong set.
            while (true) {
                try {
                    // An empty password becomes null before loading, so a file with no passphrase
                    // is opened without one.
                    password = (password.length == 0) ? null : password;
                    List<ClientCertificate> containers = SSLCertificateStore.load(file, password);

                    // A file that opens but has no certificate with a key counts as a failure and
                    // returns null.
                    if (containers.isEmpty()) {
                        CharlesContext.getInstance().error("证书加载器", "在文件中找不到具有密钥的适当证书: " + file);
                        return null;
                    }

                    return containers;

                } catch (IOException e) {
                    //
                    // A load failure caused by a GeneralSecurityException or ArithmeticException
                    // is treated as a wrong password; re-request the password instead of failing
                    //
                    if (e.getCause() != null && (e.getCause() instanceof GeneralSecurityException) || (e.getCause() instanceof ArithmeticException)) {
                        // Ignore
                    } else {
                        // Any other I/O failure leaves the loop and is reported as a load error by
                        // the outer handler.
                        throw e;
                    }

                } catch (UnrecoverableKeyException e) {
                    // Ignore KeyStore failure
                }

                // Only reached after a wrong-password failure. The saved passwords are not read
                // again, so the user is asked directly.
                password = requestPassword(alias, file, reason, true, false, secondTry, owner);
                if (password == null) {
                    return null;
                }
            }

        } catch (NoSuchAlgorithmException e) {
            reportLoadError(file, e);

        } catch (CertificateException e) {
            reportLoadError(file, e);

        } catch (IOException e) {
            reportLoadError(file, e);

        } catch (KeyStoreException e) {
            reportLoadError(file, e);
        }

        return null;
    }

    private static void reportLoadError(File file, Throwable e) {
        CharlesContext.getInstance().error("证书加载器", "无法从文件加载证书: " + file, e);
    }

    /**
     * Subclasses must override to request a password from the user.
     *
     * @param previousWrong <code>true</code> if indicating to the user that password was wrong
     * @param reason a string to display to the user that details why they are being asked for the password
     * @param owner the Window that is the parent of any password dialog displayed
     * @return A <code>char[]</code> containing the password, or <code>null</code> if the user cancelled
     */
    protected char[] requestPassword(String firewallPassword, File file, String reason, boolean previousWrong, boolean storedFailed, boolean secondTry, Dialog owner) {
        logger.warning("无法请求密码");
        return null;
    }

    /**
     * Always remembers the password in the file store. It is also written to the password store
     * only when store is true. Failures are logged and never thrown.
     */
    protected final void storePassword(File forFile, char[] password, boolean store) {
        String path = forFile.getAbsolutePath();

        try {
            fileStore.write(path, password);

        } catch (CharlesPasswordStoreException e) {
            logger.log(Level.WARNING, "无法记住密码", e);
        }

        if (store) {
            try {
                passwordStore.write(path, password);

            } catch (CharlesPasswordStoreException e) {
                logger.log(Level.WARNING, "无法存储密码", e);
            }
        }
    }
}
