// Stand-in for the runtime host type org.mule.runtime.core.internal.util.FunctionalUtils: called members only.
package org.mule.runtime.core.internal.util;

public final class FunctionalUtils {
  private FunctionalUtils() {}
  public interface CheckedRunnable { void run() throws Exception; }
  public static void safely(CheckedRunnable task) {
    try {
      task.run();
    } catch (Exception e) {
      // ignored, as the name says
    }
  }
}
