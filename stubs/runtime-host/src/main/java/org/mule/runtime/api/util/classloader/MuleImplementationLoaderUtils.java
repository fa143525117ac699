// Stand-in for the host's MuleImplementationLoaderUtils: remembers the class loader that implementation lookups use.
package org.mule.runtime.api.util.classloader;

public final class MuleImplementationLoaderUtils {

  private static volatile ClassLoader implementationClassLoader;

  private MuleImplementationLoaderUtils() {}

  /** Looks the implementation class loader up again: the thread's context class loader of the caller. */
  public static void forceLookup() {
    implementationClassLoader = Thread.currentThread().getContextClassLoader();
  }

  public static ClassLoader getMuleImplementationsLoader() {
    return implementationClassLoader != null ? implementationClassLoader : MuleImplementationLoaderUtils.class.getClassLoader();
  }
}
