// Stand-in for org.mule.tooling.core.classloader.MuleClassLoader (the IDE that hosts the data-mapping editor): the
// class loader the IDE runs a project's code in: the project's class path over a parent (the runtime's loader).
package org.mule.tooling.core.classloader;

public class MuleClassLoader extends java.net.URLClassLoader {
  public MuleClassLoader(java.net.URL[] urls, java.lang.ClassLoader parent) {
    super(urls, parent);
  }
}
