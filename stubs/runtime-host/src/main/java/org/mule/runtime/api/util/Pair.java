// Stand-in for the runtime host type org.mule.runtime.api.util.Pair: called members only.
package org.mule.runtime.api.util;

/**
 * Without equals and hashCode, pairs here compare by identity; the host's Pair compares both
 * values.
 */
public class Pair<F, S> implements java.io.Serializable {
  private final F first;
  private final S second;
  public Pair(F first, S second) { this.first = first; this.second = second; }
  public F getFirst() { return first; }
  public S getSecond() { return second; }
}
