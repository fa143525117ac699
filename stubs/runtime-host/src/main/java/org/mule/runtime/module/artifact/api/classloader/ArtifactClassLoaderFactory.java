// Stand-in for the runtime host's artifact class loader factory.
package org.mule.runtime.module.artifact.api.classloader;

import org.mule.runtime.module.artifact.api.classloader.exception.ArtifactClassloaderCreationException;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public interface ArtifactClassLoaderFactory<T extends ArtifactDescriptor> {
  ArtifactClassLoader create(String artifactId, T descriptor, ClassLoader parent, ClassLoaderLookupPolicy lookupPolicy)
      throws ArtifactClassloaderCreationException;
}
