// Stand-in for the runtime host type org.mule.runtime.api.functional.Either: called members only.
package org.mule.runtime.api.functional;

/** A value that is one of two kinds: left (e.g. an expression) or right (e.g. a fixed value). */
public final class Either<L, R> {
  private final L left;
  private final R right;
  /**
   * Getters give null here; the host's give Optional.
   */
  private Either(L left, R right) { this.left = left; this.right = right; }
  public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null); }
  public static <L, R> Either<L, R> right(R value) { return new Either<>(null, value); }
  public static <L, R> Either<L, R> empty() { return new Either<>(null, null); }
  /** The left value, or null. */
  public L getLeft() { return left; }
  /** The right value, or null. */
  public R getRight() { return right; }
}
