/*
 * Pairs verified content bytes with the ChainVerifier of their signer; the array is kept and
 * returned as passed, not copied.
 */
package com.jetbrains.codeWithMe.signature;

public final class VerificationResult {
  private final byte[] content;
  private final ChainVerifier chainVerifier;

  public VerificationResult(final byte[] content, final ChainVerifier chainVerifier) {
    this.content = content;
    this.chainVerifier = chainVerifier;
  }

  public byte[] getContent() {
    return content;
  }

  public ChainVerifier getChainVerifier() {
    return chainVerifier;
  }
}
