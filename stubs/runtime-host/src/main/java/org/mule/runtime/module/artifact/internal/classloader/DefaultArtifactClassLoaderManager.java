// Stand-in for the host registry of artifact class loaders.
package org.mule.runtime.module.artifact.internal.classloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderManager;

public class DefaultArtifactClassLoaderManager implements ArtifactClassLoaderManager {

  private final Map<String, ArtifactClassLoader> classLoaders = new ConcurrentHashMap<>();

  @Override
  public void register(ArtifactClassLoader artifactClassLoader) {
    classLoaders.put(artifactClassLoader.getArtifactId(), artifactClassLoader);
  }

  @Override
  public ArtifactClassLoader unregister(String classLoaderId) {
    return classLoaders.remove(classLoaderId);
  }

  @Override
  public ArtifactClassLoader find(String classLoaderId) {
    return classLoaders.get(classLoaderId);
  }
}
