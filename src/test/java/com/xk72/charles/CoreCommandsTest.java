package com.xk72.charles;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command-line commands, run as a user runs them: in their own JVM. */
class CoreCommandsTest {
    @TempDir
    Path dir;

    /**
     * A nonzero exit fails the test; the output is returned for assertions.
     */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcharles.data=" + dir.resolve("data"), "-Dcharles.config=" + dir.resolve("config.xml"),
                "-cp", System.getProperty("java.class.path"), "com.xk72.charles.Main"));
        command.addAll(Arrays.asList(args));
        // stderr is discarded, so it cannot fill a pipe and never mixes into the returned text.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // stdout is read to the end before waitFor, so a full pipe cannot stall the child.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), "exit status of " + Arrays.toString(args));
        return out;
    }

    @Test
    void versionPrintsTheVersionFromInitProperties() throws Exception {
        Properties init = new Properties();
        try (InputStream in = Main.class.getResourceAsStream("/com/xk72/charles/init.properties")) {
            init.load(in);
        }
        // The version must match the init.properties on the test classpath.
        assertTrue(run("-version").contains(init.getProperty("charlesVersion")));
    }

    @Test
    void sslExportGivesACertificateThatVerifiesWithItsOwnKey() throws Exception {
        File pem = dir.resolve("ca.pem").toFile();
        File p12 = dir.resolve("ca.p12").toFile();
        run("ssl", "export", pem.getPath());
        // The second export is a PKCS#12 store protected by the password "secret".
        run("ssl", "export", p12.getPath(), "secret");

        X509Certificate fromPem;
        try (InputStream in = new FileInputStream(pem)) {
            fromPem = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            store.load(in, "secret".toCharArray());
        }
        String alias = store.aliases().nextElement();
        X509Certificate ca = (X509Certificate) store.getCertificate(alias);
        PrivateKey key = (PrivateKey) store.getKey(alias, "secret".toCharArray());

        // Both exports must hold the same certificate, byte for byte.
        assertArrayEquals(fromPem.getEncoded(), ca.getEncoded());
        // getBasicConstraints returns -1 for a certificate that is not a CA.
        assertTrue(ca.getBasicConstraints() >= 0, "a CA certificate");
        // Self-signed: verify throws unless the certificate's own key signed it.
        ca.verify(ca.getPublicKey());
        // Signing with the stored key and verifying with the certificate shows the key belongs to
        // it; SHA256withRSA requires an RSA key.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(new byte[]{1, 2, 3});
        byte[] signature = signer.sign();
        signer.initVerify(ca);
        signer.update(new byte[]{1, 2, 3});
        assertTrue(signer.verify(signature), "the key belongs to the certificate");
        // The export must also keep the CA under the data folder.
        assertTrue(Files.exists(dir.resolve("data/ca")), "kept in the data folder");
    }
}
