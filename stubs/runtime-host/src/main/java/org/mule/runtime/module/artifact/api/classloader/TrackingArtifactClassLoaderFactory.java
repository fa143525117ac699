// Stand-in for the runtime host's factory that registers each created class loader with the manager.
package org.mule.runtime.module.artifact.api.classloader;

import org.mule.runtime.module.artifact.api.classloader.exception.ArtifactClassloaderCreationException;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public class TrackingArtifactClassLoaderFactory<T extends ArtifactDescriptor> implements ArtifactClassLoaderFactory<T> {

  private final ArtifactClassLoaderManager manager;
  private final ArtifactClassLoaderFactory<T> delegate;

  public TrackingArtifactClassLoaderFactory(ArtifactClassLoaderManager manager, ArtifactClassLoaderFactory<T> delegate) {
    this.manager = manager;
    this.delegate = delegate;
  }

  @Override
  public ArtifactClassLoader create(String artifactId, T descriptor, ClassLoader parent, ClassLoaderLookupPolicy lookupPolicy)
      throws ArtifactClassloaderCreationException {
    ArtifactClassLoader classLoader = delegate.create(artifactId, descriptor, parent, lookupPolicy);
    if (manager != null) {
      manager.register(classLoader);
    }
    return classLoader;
  }
}
