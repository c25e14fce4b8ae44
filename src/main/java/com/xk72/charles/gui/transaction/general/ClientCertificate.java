/*
 * Turns a certificate into a tree of labelled rows for display, and separately carries a name,
 * certificate, private key and chain through a plain constructor and getters. buildCertificateNode
 * is the entry point. For an X.509 certificate it labels the root with getCommonName, renders the
 * serial and both fingerprints through toHexString, and expands subject and issuer through
 * buildPrincipalNode. Any other certificate gets only its type, key algorithm and text. The static
 * helpers keep no state of their own.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.lib.EncodingRatioCalculator;

import java.security.Key;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.tree.MutableTreeNode;

/**
 * Builds tree-table nodes that describe a certificate. Instances also hold a name, a certificate,
 * its private key and a chain as given to the constructor.
 */
public class ClientCertificate {
  private static final String NULL_PLACEHOLDER = "-";

  public static MutableTreeNode buildCertificateNode(Certificate certificate, EncodingRatioCalculator formatter) {
    if (certificate instanceof X509Certificate) {
      X509Certificate x509 = (X509Certificate)certificate;
      X500Principal subject = x509.getSubjectX500Principal();
      // The root row is labelled with the subject's common name, so the certificate reads as its
      // CN in the tree.
      DefaultTreeTableNode node = new DefaultTreeTableNode(getCommonName(subject));
      // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gains a
      // leading zero byte; serial 0x80 shows as 00:80.
      node.add(new DefaultTreeTableNode("序列号", toHexString(x509.getSerialNumber().toByteArray())));
      node.add(new DefaultTreeTableNode("类型", x509.getType() + " [v" + x509.getVersion() + "] (" + x509.getSigAlgName() + ")"));
      node.add(buildPrincipalNode("发布到", subject));
      node.add(buildPrincipalNode("发布来自", x509.getIssuerX500Principal()));
      // Each validity date is added only when present, and its text comes from the passed
      // formatter.
      if (x509.getNotBefore() != null) {
        node.add(new DefaultTreeTableNode("之前无效", formatter.formatDate(x509.getNotBefore())));
      }
      if (x509.getNotAfter() != null) {
        node.add(new DefaultTreeTableNode("之后无效", formatter.formatDate(x509.getNotAfter())));
      }

      // fingerprints
      try {
        // Both digests hash the same DER encoding. If encoding or either digest lookup throws, the
        // whole fingerprint row is left out rather than added half filled.
        byte[] encoded = x509.getEncoded();
        DefaultTreeTableNode fpNode = new DefaultTreeTableNode("指纹");
        fpNode.add(new DefaultTreeTableNode("SHA-1", toHexString(MessageDigest.getInstance("SHA-1").digest(encoded))));
        fpNode.add(new DefaultTreeTableNode("SHA-256", toHexString(MessageDigest.getInstance("SHA-256").digest(encoded))));
        node.add(fpNode);
      } catch (Exception e) {
        // ignore
      }

      node.add(new DefaultTreeTableNode("详细内容", certificate.toString()));
      return node;
    } else {
      // A non-X.509 certificate gets a shorter node labelled with its type.
      DefaultTreeTableNode node = new DefaultTreeTableNode(certificate.getType());
      node.add(new DefaultTreeTableNode("公钥算法", certificate.getPublicKey().getAlgorithm()));
      node.add(new DefaultTreeTableNode("详细", certificate.toString()));
      return node;
    }
  }

  public static String getCommonName(X500Principal subject) {
    try {
      // Returns the first CN attribute met while walking the RDNs. If the name cannot be parsed,
      // or has no RDNs, the principal's own toString is used instead.
      LdapName ldapName = new LdapName(subject.getName(X500Principal.RFC2253));
      for (Rdn rdn : ldapName.getRdns()) {
        if ("CN".equals(rdn.getType()))
          return String.valueOf(rdn.getValue());
      }
      if (ldapName.size() == 0) {
        return subject.toString();
      }
      // With no CN and at least one RDN, this takes the RDN at index size()-1. LdapName puts the rightmost RDN at index
      // 0, so this is the leftmost RDN in the RFC 2253 string.
      return String.valueOf(ldapName.getRdn(ldapName.size() - 1).getValue());
    } catch (InvalidNameException ex) {
      return subject.toString();
    }
  }

  private static MutableTreeNode buildPrincipalNode(String name, X500Principal x500Principal) {
    DefaultTreeTableNode dnNode = new DefaultTreeTableNode(name);
    try {
      LdapName ldapName = new LdapName(x500Principal.getName(X500Principal.RFC2253));
      for (Rdn rdn : ldapName.getRdns()) {
        // Inserting each RDN at index 0 reverses LdapName's right-to-left order, so children read
        // as in the string. For CN=a,O=b, O is inserted first and CN then goes in front, giving
        // CN, O.
        dnNode.insert(new DefaultTreeTableNode(rdn.getType(), rdn.getValue()), 0);
      }
    } catch (InvalidNameException ex) {
      // A name that cannot be parsed falls back to a single row holding the principal's text.
      dnNode.add(new DefaultTreeTableNode("值", x500Principal.toString()));
    }
    return dnNode;
  }

  /**
   * Renders bytes as uppercase hex pairs joined by colons, so {0x0A, -1} gives 0A:FF. A null array
   * gives the dash placeholder and an empty array gives the empty string.
   */
  public static String toHexString(byte[] bytes) {
    if (bytes == null) {
      return NULL_PLACEHOLDER;
    }
    if (bytes.length == 0) {
      return "";
    }
    // The capacity is exact: two digits per byte plus a colon between pairs, so 2 bytes need 5
    // chars.
    StringBuilder buf = new StringBuilder(bytes.length * 3 - 1);
    // Masking with 0xf after the shift drops the sign extension of negative bytes: -1 >> 4 is
    // still -1, and & 0xf then yields 15.
    buf.append(hexDigit(bytes[0] >> 4 & 0xf));
    buf.append(hexDigit(bytes[0] & 0xf));
    for (int i = 1; i < bytes.length; ++i) {
      buf.append(':');
      buf.append(hexDigit(bytes[i] >> 4 & 0xf));
      buf.append(hexDigit(bytes[i] & 0xf));
    }
    return buf.toString();
  }

  /**
   * Expects 0 to 15, mapping 0 to 9 onto digits and 10 to 15 onto A to F.
   */
  private static char hexDigit(int n) {
    if (n < 10) return (char)('0' + n);
    return (char)('A' + (n-10));
  }

  /**
   * These are set only by the four-argument constructor and returned as stored by the getters. The
   * no-argument constructor leaves all four null.
   */
  private String name;
  private Certificate certificate;
  private Key privateKey;
  private Certificate[] chain;

  public ClientCertificate() {
  }

  public ClientCertificate(String name, Certificate certificate, Key privateKey, Certificate[] chain) {
    this.name = name;
    this.certificate = certificate;
    this.privateKey = privateKey;
    this.chain = chain;
  }

  public String getName() {
    return name;
  }

  public Certificate getCertificate() {
    return certificate;
  }

  public Key getPrivateKey() {
    return privateKey;
  }

  public Certificate[] getChain() {
    return chain;
  }
}
