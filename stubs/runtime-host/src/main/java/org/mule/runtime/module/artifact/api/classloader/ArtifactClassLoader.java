// Stand-in for the runtime host's artifact class loader contract.
package org.mule.runtime.module.artifact.api.classloader;

public interface ArtifactClassLoader {
  String getArtifactId();
  ClassLoader getClassLoader();
  ClassLoaderLookupPolicy getClassLoaderLookupPolicy();
  void dispose();
}
