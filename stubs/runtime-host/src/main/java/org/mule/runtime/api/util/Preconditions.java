// Stand-in for the runtime host's preconditions: called members only.
package org.mule.runtime.api.util;

public class Preconditions {

  public static void checkState(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }
}
