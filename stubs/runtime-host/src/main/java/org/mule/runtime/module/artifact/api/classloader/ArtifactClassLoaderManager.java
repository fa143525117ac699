// Stand-in for the runtime host's registry of live artifact class loaders.
package org.mule.runtime.module.artifact.api.classloader;

public interface ArtifactClassLoaderManager {
  void register(ArtifactClassLoader artifactClassLoader);
  ArtifactClassLoader unregister(String classLoaderId);
  ArtifactClassLoader find(String classLoaderId);
}
