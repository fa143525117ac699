// Stand-in for the host's Preconditions.
package org.mule.runtime.api.util;

public final class Preconditions {

  private Preconditions() {}

  public static void checkState(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }

  public static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
