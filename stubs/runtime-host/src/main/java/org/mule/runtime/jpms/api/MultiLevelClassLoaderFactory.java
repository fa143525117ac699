// Stand-in for the host's MultiLevelClassLoaderFactory: makes one level of a multi-level container class loader.
package org.mule.runtime.jpms.api;

import java.net.URL;
import java.net.URLClassLoader;

public interface MultiLevelClassLoaderFactory {

  MultiLevelClassLoaderFactory MULTI_LEVEL_URL_CLASSLOADER_FACTORY =
      (parent, urls) -> new URLClassLoader(urls, parent);

  ClassLoader create(ClassLoader parent, URL[] urls);
}
