/*
 * Bouncy Castle Selector that negates another selector's match result.
 */
package com.jetbrains.codeWithMe.signature;

import org.bouncycastle.util.Selector;

// Matches what the wrapped selector does not.
final class SelectorAdapter<T> implements Selector<T> {
  private final Selector<T> selector;

  SelectorAdapter(final Selector<T> selector) {
    this.selector = selector;
  }

  @Override
  public boolean match(final T obj) {
    return !selector.match(obj);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object clone() {
    // The copy wraps a clone of the inner selector, not the same instance, and keeps the negation.
    return new SelectorAdapter<>((Selector<T>) selector.clone());
  }
}
