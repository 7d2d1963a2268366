/*
 * Pairs two values fixed at creation through of(). Equality and hashing use both values and allow
 * nulls, so of(1, null) equals another of(1, null).
 */
package oracle.pgx.common;

import java.util.Objects;

/**
 * Two values that belong together and never change.
 */
public final class ImmutablePair<A, B> {
  private final A first;
  private final B second;

  private ImmutablePair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> ImmutablePair<A, B> of(A first, B second) {
    return new ImmutablePair<>(first, second);
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    // instanceof ignores type parameters, so pairs with equal contents but different declared
    // types compare equal.
    return o instanceof ImmutablePair && Objects.equals(first, ((ImmutablePair<?, ?>) o).first)
        && Objects.equals(second, ((ImmutablePair<?, ?>) o).second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
