// Stand-in for the host class utilities.
package org.mule.runtime.core.internal.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

public final class ClassUtils {

  private ClassUtils() {}

  /**
   * Runs the callable with the given context class loader; an exception of the expected type is rethrown as is, any
   * other goes to the handler.
   */
  public static <T, E extends Exception> T withContextClassLoader(ClassLoader classLoader, Callable<T> callable,
                                                                   Class<E> expectedExceptionType,
                                                                   Function<Exception, T> exceptionHandler)
      throws E {
    Thread thread = Thread.currentThread();
    ClassLoader original = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      return callable.call();
    } catch (Exception e) {
      if (expectedExceptionType.isInstance(e)) {
        throw expectedExceptionType.cast(e);
      }
      return exceptionHandler.apply(e);
    } finally {
      thread.setContextClassLoader(original);
    }
  }

  public static Class<?>[] findImplementedInterfaces(Class<?> type) {
    Set<Class<?>> interfaces = new LinkedHashSet<>();
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      addInterfaces(current, interfaces);
    }
    return interfaces.toArray(new Class<?>[0]);
  }

  private static void addInterfaces(Class<?> type, Set<Class<?>> interfaces) {
    for (Class<?> each : type.getInterfaces()) {
      if (interfaces.add(each)) {
        addInterfaces(each, interfaces);
      }
    }
  }
}
