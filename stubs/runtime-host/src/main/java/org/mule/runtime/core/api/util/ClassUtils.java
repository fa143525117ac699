// Stand-in for the runtime host's class loading helpers: called members only.
package org.mule.runtime.core.api.util;

public class ClassUtils {

  public static void withContextClassLoader(ClassLoader classLoader, Runnable runnable) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      runnable.run();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
