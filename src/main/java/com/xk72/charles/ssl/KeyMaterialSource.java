package com.xk72.charles.ssl;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Makes the key pairs and the self-signed root CA certificate used for SSL proxying. */
public class KeyMaterialSource {
    /**
     * Milliseconds in a day, 86,400,000, as a long so that 365 days, 31,536,000,000 ms, does not
     * overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /** How long a new root certificate is valid. */
    private static final long ROOT_VALIDITY = 365 * DAY;

    private final SecureRandom random = new SecureRandom();

    public KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA, drawn from this instance's SecureRandom.
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    /** A CA certificate for the key pair, signed by its own key. */
    public X509Certificate createRootCertificate(KeyPair keyPair) throws GeneralSecurityException, OperatorCreationException, IOException {
        Date now = new Date();
        // English month names whatever the default locale, so the subject reads the same on every
        // system.
        String made = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(now);
        // Issuer and subject are this same name, which makes the certificate self-signed; roots
        // made on the same day share it.
        X500Name name = new X500Name("CN=Proxy Root CA (" + made + "), O=Debugging Proxy");
        // 63 random bits plus one gives a positive, nonzero serial. Valid from a day back, so
        // clients whose clocks run behind still accept it.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, random).add(BigInteger.ONE),
                new Date(now.getTime() - DAY), new Date(now.getTime() + ROOT_VALIDITY), name, keyPair.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Critical and marked as a CA, so the certificates it signs are accepted as issued by it.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyPair.getPublic()));
        // Built from its own public key, so it matches the subject key identifier, as a
        // self-signed root's should.
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(keyPair.getPublic()));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }
}
