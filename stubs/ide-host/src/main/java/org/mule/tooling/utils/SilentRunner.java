// Stand-in for org.mule.tooling.utils.SilentRunner (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils;

public class SilentRunner {
  public static <T> T run(java.util.concurrent.Callable<T> callable, T defaultValue) { try { return callable.call(); } catch (java.lang.Exception e) { return defaultValue; } }
}
