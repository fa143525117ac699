// Stand-in for the runtime host type org.mule.runtime.api.util.FunctionalUtils: called members only.
package org.mule.runtime.api.util;

import java.util.function.Predicate;
public final class FunctionalUtils {
  private FunctionalUtils() {}
  public static <T> Predicate<T> alwaysTrue() { return t -> true; }
  public static <T> Predicate<T> alwaysFalse() { return t -> false; }
}
