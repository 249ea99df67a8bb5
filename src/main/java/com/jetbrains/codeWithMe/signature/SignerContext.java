/*
 * Holds the trusted root certificates and checks a signer's chain against them. verifyChain
 * decodes the signer and the extra certificates, climbs one issuer at a time with roots preferred
 * over extras, and returns a ChainVerifier for the signer once it reaches a root.
 */
package com.jetbrains.codeWithMe.signature;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class SignerContext {
  private final List<X509Certificate> roots;

  public SignerContext(final List<X509Certificate> roots) {
    this.roots = roots;
  }

  // Walks from the signer certificate up by issuer name to a trusted root, checking each signature
  // and, unless ignoreValidity, each certificate's validity period.
  public ChainVerifier verifyChain(final byte[] signerCertificate,
                                   final List<byte[]> extraCertificates,
                                   final boolean ignoreValidity)
    throws SignatureException {
    try {
      final CertificateFactory factory = CertificateFactory.getInstance("X.509");
      final X509Certificate holder = parse(factory, signerCertificate);
      final List<X509Certificate> extras = new ArrayList<>();
      for (final byte[] encoded : extraCertificates) {
        extras.add(parse(factory, encoded));
      }
      X509Certificate current = holder;
      // contains uses X509Certificate.equals, which compares encoded certificates, so a
      // certificate that only shares a root's name does not end the walk.
      while (!roots.contains(current)) {
        // Each certificate checked here is tested against the current time; the root the walk ends
        // on is never passed to checkValidity.
        if (!ignoreValidity) {
          current.checkValidity();
        }
        X509Certificate issuer = findIssuer(current, roots);
        if (issuer == null) {
          issuer = findIssuer(current, extras);
        }
        if (issuer == null) {
          throw new SignatureException("No path to a trusted root for " + current.getSubjectX500Principal());
        }
        // The issuer was matched by name alone, so this checks the key: with a forged root named
        // CN=Root under another key, Middle fails here.
        current.verify(issuer.getPublicKey());
        // Each extra serves at most once, so a cycle among extras ends in the no-path exception
        // instead of looping.
        extras.remove(issuer);
        current = issuer;
      }
      return new ChainVerifier(holder);
    } catch (GeneralSecurityException e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }

  private static X509Certificate parse(final CertificateFactory factory, final byte[] encoded)
    throws GeneralSecurityException {
    return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
  }

  private static X509Certificate findIssuer(final X509Certificate certificate,
                                            final List<X509Certificate> candidates) {
    for (final X509Certificate candidate : candidates) {
      if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
        return candidate;
      }
    }
    return null;
  }
}
