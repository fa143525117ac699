// Stand-in for the host's Maven scope of a bundle dependency.
package org.mule.maven.pom.parser.api.model;

public enum BundleScope {
  COMPILE, PROVIDED, RUNTIME, TEST, SYSTEM, IMPORT
}
