// Stand-in for org.mule.tooling.core.classloader.MuleClassLoaderUtils (the IDE that hosts the data-mapping editor):
// makes and disposes of the class loaders the IDE runs a project's code in.
package org.mule.tooling.core.classloader;

public class MuleClassLoaderUtils {
  public static org.mule.tooling.core.classloader.MuleClassLoader createMuleClassLoader(java.net.URL[] classPath, java.lang.ClassLoader parent) {
    return new MuleClassLoader(classPath == null ? new java.net.URL[0] : classPath, parent);
  }
  public static org.mule.tooling.core.classloader.MuleClassLoader createMuleClassLoader(java.net.URL[] classPath, java.net.URLClassLoader parent) {
    return createMuleClassLoader(classPath, (java.lang.ClassLoader) parent);
  }
  public static java.lang.Object dispose(java.lang.ClassLoader loader) {
    if (loader instanceof java.io.Closeable) {
      try { ((java.io.Closeable) loader).close(); } catch (java.io.IOException ignored) { }
    }
    return null;
  }
  public static java.lang.Object dispose(org.mule.tooling.core.classloader.MuleClassLoader loader) { return dispose((java.lang.ClassLoader) loader); }
}
