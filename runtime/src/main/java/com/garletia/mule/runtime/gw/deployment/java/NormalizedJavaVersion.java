package com.garletia.mule.runtime.gw.deployment.java;

import org.mule.runtime.core.internal.util.version.JdkVersionUtils;

public class NormalizedJavaVersion {

  /**
   * Returns the JDK version as one number, e.g. "8" for "1.8" and "11" for "11.0.2".
   */
  public static String normalizedJavaVersion() {
    final JdkVersionUtils.JdkVersion version = JdkVersionUtils.getJdkVersion();
    // Old "1.x" versions report the real version as the minor number
    if (version.getMajor() == 1) {
      return version.getMinor().toString();
    } else {
      return version.getMajor().toString();
    }
  }

}
