package com.garletia.mule.framework.utils;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the runtime's JPMS utilities on their own, apart from the classes of the application.
 */
public final class JpmsUtils {

  private JpmsUtils() {}

  /**
   * @param jpmsUtilsLib the runtime library holding the JPMS utilities
   * @return a class loader that sees only that library and the platform's classes
   */
  public static ClassLoader createJpmsUtilsClassLoader(URL jpmsUtilsLib) {
    // With the platform loader as parent, classes on the application class path are not visible
    // through this loader. Each call creates a new loader.
    return new URLClassLoader(new URL[] {jpmsUtilsLib}, ClassLoader.getPlatformClassLoader());
  }
}
