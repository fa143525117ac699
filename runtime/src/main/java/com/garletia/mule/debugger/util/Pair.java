package com.garletia.mule.debugger.util;

/**
 * Two values kept together.
 */
public class Pair<L, R> {

  /**
   * Neither reference changes after construction. Either may be null.
   */
  private final L left;
  private final R right;

  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }
}
