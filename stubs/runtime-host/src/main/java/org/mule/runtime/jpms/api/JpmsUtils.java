// Stand-in for the host's JpmsUtils. This stand-in builds the container's class loader as plain class path levels
// (the opt libraries under the Mule libraries), without a JPMS module layer.
package org.mule.runtime.jpms.api;

import java.net.URL;

public final class JpmsUtils {

  private JpmsUtils() {}

  public static ClassLoader createModuleLayerClassLoader(URL[] optUrls, URL[] muleUrls,
                                                         MultiLevelClassLoaderFactory classLoaderFactory,
                                                         ClassLoader parent) {
    return classLoaderFactory.create(classLoaderFactory.create(parent, optUrls), muleUrls);
  }
}
