// Stand-in for org.mule.tooling.core.classloader.MuleClassLoaderUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.classloader;

public class MuleClassLoaderUtils {
  public static org.mule.tooling.core.classloader.MuleClassLoader createMuleClassLoader(java.net.URL[] p0, java.lang.ClassLoader p1) { return null; }
  public static org.mule.tooling.core.classloader.MuleClassLoader createMuleClassLoader(java.net.URL[] p0, java.net.URLClassLoader p1) { return null; }
  public static java.lang.Object dispose(java.lang.ClassLoader p0) { return null; }
  public static java.lang.Object dispose(org.mule.tooling.core.classloader.MuleClassLoader p0) { return null; }
}
