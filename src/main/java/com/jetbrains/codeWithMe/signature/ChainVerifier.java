/*
 * Carries the signer certificate whose chain SignerContext.verifyChain checked; only this package
 * can construct it.
 */
package com.jetbrains.codeWithMe.signature;

import java.security.cert.X509Certificate;

public final class ChainVerifier {
  private final X509Certificate holder;

  ChainVerifier(final X509Certificate holder) {
    this.holder = holder;
  }

  public X509Certificate getHolder() {
    return holder;
  }
}
