package com.garletia.mule.runtime.gw.util;

import java.util.concurrent.Callable;

/**
 * Runs code with a given context class loader, restoring the previous one afterwards.
 */
public class ClassUtils {

  public static <T> T withContextClassLoader(ClassLoader classLoader, Callable<T> callable) {
    Thread thread = Thread.currentThread();
    // The previous loader is read before the switch and restored in finally, so it comes back even
    // when the callable throws.
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      return callable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  public static void withContextClassLoader(ClassLoader classLoader, Runnable runnable) {
    withContextClassLoader(classLoader, () -> {
      runnable.run();
      return null;
    });
  }
}
