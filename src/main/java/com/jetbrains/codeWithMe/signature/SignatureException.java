/*
 * Checked failure for signature and chain checks; SignerContext wraps each
 * GeneralSecurityException in one, keeping the cause.
 */
package com.jetbrains.codeWithMe.signature;

public class SignatureException extends Exception {
  public SignatureException(final String message) {
    super(message);
  }

  public SignatureException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
