// Stand-in for the host embedded API's ContainerInformation: the version of the container that a class loader holds,
// read from the "Mule-Version" attribute of a manifest in it, and the Java versions it supports ("Mule-Java-Versions",
// a list of major versions; all when absent).
package org.mule.runtime.module.embedded.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ContainerInformation {

  private final String muleContainerVersion;
  private final String javaVersions;

  private ContainerInformation(String muleContainerVersion, String javaVersions) {
    this.muleContainerVersion = muleContainerVersion;
    this.javaVersions = javaVersions;
  }

  public static ContainerInformation fromContainerClassLoader(ClassLoader containerClassLoader) {
    try {
      Enumeration<URL> manifests = containerClassLoader.getResources("META-INF/MANIFEST.MF");
      while (manifests.hasMoreElements()) {
        try (InputStream in = manifests.nextElement().openStream()) {
          Attributes attributes = new Manifest(in).getMainAttributes();
          if (attributes.getValue("Mule-Version") != null) {
            return new ContainerInformation(attributes.getValue("Mule-Version"), attributes.getValue("Mule-Java-Versions"));
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    throw new IllegalStateException("No Mule container found in " + containerClassLoader);
  }

  public String getMuleContainerVersion() {
    return muleContainerVersion;
  }

  public boolean isCurrentJvmVersionSupported() {
    return javaVersions == null
        || Arrays.asList(javaVersions.split("\\s*,\\s*")).contains(String.valueOf(Runtime.version().feature()));
  }
}
