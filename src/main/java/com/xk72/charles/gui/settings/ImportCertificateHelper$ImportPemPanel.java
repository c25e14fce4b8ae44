package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TextChangeListener;
import com.xk72.charles.gui.transaction.general.ClientCertificate;

import java.awt.Color;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** PEM import: a certificate chain and its private key, pasted or loaded from files, checked as typed. */
final class ImportCertificateHelper$ImportPemPanel extends JPanel {
    /**
     * 8 rows by 64 columns.
     */
    private final JTextArea chainText = new JTextArea(8, 64);
    private final JTextArea keyText = new JTextArea(8, 64);
    /**
     * EnumMap iterates in declaration order, so a chain error is reported before a key error.
     */
    private final Map<ImportCertificateHelper$ImportPemPanel$ErrorType, JTextArea> errors = new EnumMap<>(ImportCertificateHelper$ImportPemPanel$ErrorType.class);
    private final CertificateChainPanel chainPanel = new CertificateChainPanel();
    /**
     * Null until a chain is parsed.
     */
    private X509Certificate[] chain;
    /**
     * Non-null only when the key parsed and matched the first certificate of the chain.
     */
    private PrivateKey key;

    ImportCertificateHelper$ImportPemPanel() {
        // hidemode 3 lets hidden error texts take no space.
        super(new MigLayout("wrap,fill,ins 0,hidemode 3", "[fill,grow]"));
        for (ImportCertificateHelper$ImportPemPanel$ErrorType type : ImportCertificateHelper$ImportPemPanel$ErrorType.values()) {
            JTextArea error = FormUtils.createHelpText("");
            error.setForeground(Color.red);
            error.setVisible(false);
            errors.put(type, error);
        }
        addInput("证书链 (PEM):", chainText, ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN);
        add(chainPanel, "height 120lp");
        addInput("私钥 (PEM, 未加密):", keyText, ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY);
        chainText.getDocument().addDocumentListener(new CertificateChainTextListener(this));
        keyText.getDocument().addDocumentListener(new TextChangeListener() {
            @Override
            public void textChanged(String text) {
                checkPrivateKey();
            }
        });
    }

    private void addInput(String label, JTextArea text, ImportCertificateHelper$ImportPemPanel$ErrorType type) {
        // Same size as before, only the family changes.
        text.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, text.getFont().getSize()));
        JButton load = new JButton("从文件加载…");
        load.addActionListener(e -> {
            JFileChooser chooser = FileChooserFactory.createFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                try {
                    // ISO-8859-1 maps every byte to one character, so decoding never fails; PEM
                    // text is ASCII.
                    text.setText(new String(Files.readAllBytes(chooser.getSelectedFile().toPath()), StandardCharsets.ISO_8859_1));
                } catch (Exception ex) {
                    // A read failure shows under the input it was meant for.
                    setError(type, "无法读取文件: " + ex.getMessage());
                }
            }
        });
        add(new JLabel(label), "split 2");
        add(load, "growx 0");
        add(new JScrollPane(text), "grow");
        add(errors.get(type));
    }

    static void access$100(ImportCertificateHelper$ImportPemPanel panel, X509Certificate[] chain) {
        panel.chain = chain;
        panel.chainPanel.setCertificates(chain);
    }

    static void access$400(ImportCertificateHelper$ImportPemPanel panel, ImportCertificateHelper$ImportPemPanel$ErrorType type) {
        panel.setError(type, null);
    }

    static void access$500(ImportCertificateHelper$ImportPemPanel panel, ImportCertificateHelper$ImportPemPanel$ErrorType type, String message) {
        panel.setError(type, message);
    }

    /**
     * A null message hides the error text; revalidate lays the panel out again because hidden
     * texts take no space.
     */
    private void setError(ImportCertificateHelper$ImportPemPanel$ErrorType type, String message) {
        JTextArea error = errors.get(type);
        error.setText(message);
        error.setVisible(message != null);
        revalidate();
    }

    /** Parses the key and checks that it belongs to the first certificate of the chain. */
    void checkPrivateKey() {
        // Cleared first so a failed parse leaves no earlier key or message behind.
        key = null;
        setError(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY, null);
        String text = keyText.getText();
        // Blank text is not an error: nothing shows and getProblem asks for a key.
        if (text.trim().isEmpty()) {
            return;
        }
        try (PEMParser parser = new PEMParser(new StringReader(text))) {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // Stops at the first key; certificates and other PEM objects are skipped. Encrypted
            // keys parse as other types and so end in the parse error.
            for (Object o; key == null && (o = parser.readObject()) != null; ) {
                if (o instanceof PEMKeyPair) {
                    key = converter.getPrivateKey(((PEMKeyPair) o).getPrivateKeyInfo());
                } else if (o instanceof PrivateKeyInfo) {
                    key = converter.getPrivateKey((PrivateKeyInfo) o);
                }
            }
        } catch (Exception e) {
            // Any parse failure is handled like finding no key.
            key = null;
        }
        if (key == null) {
            setError(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY, "无法解析私钥");
        } else if (chain != null && chain.length > 0 && !matches(key, chain[0])) {
            key = null;
            setError(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY, "私钥与证书不匹配");
        }
    }

    /** Whether a signature made with the key verifies with the certificate. */
    private static boolean matches(PrivateKey key, X509Certificate certificate) {
        // A name not listed is used as the signature algorithm itself, e.g. "Ed25519"; otherwise
        // getInstance throws and the key does not match.
        String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA"
                : "DSA".equals(key.getAlgorithm()) ? "SHA256withDSA" : key.getAlgorithm();
        try {
            // The bytes only have to be the same for signing and verifying.
            byte[] data = "probe".getBytes(StandardCharsets.US_ASCII);
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(data);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            // An unsupported algorithm or a key of another type than the certificate counts as no
            // match.
            return false;
        }
    }

    /** The certificate with its key and chain, or null while either is missing or wrong. */
    ClientCertificate getCertificate() {
        // The first certificate of the chain is the one the key belongs to.
        return chain != null && chain.length > 0 && key != null ? new ClientCertificate(null, chain[0], key, chain) : null;
    }

    /** Why getCertificate gives null. */
    String getProblem() {
        for (JTextArea error : errors.values()) {
            if (error.isVisible()) {
                return error.getText();
            }
        }
        // With no visible error, a missing chain is reported first, otherwise the missing key.
        return chain == null || chain.length == 0 ? "请提供证书链." : "请提供私钥.";
    }
}
