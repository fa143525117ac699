// Stand-in for the runtime host's product manifest: the runtime version, from the mule.version system property.
package org.mule.runtime.core.api.config;

public class MuleManifest {

  public static String getProductVersion() {
    // This stub reads a system property with a fixed fallback, unlike Mule, which reads its jar
    // manifest.
    return System.getProperty("mule.version", "4.9.0");
  }
}
