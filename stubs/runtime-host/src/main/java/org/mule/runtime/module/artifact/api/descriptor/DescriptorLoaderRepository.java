// Stand-in for the runtime host's descriptor loader repository.
package org.mule.runtime.module.artifact.api.descriptor;

import org.mule.runtime.api.artifact.ArtifactType;

public interface DescriptorLoaderRepository {
  <T> T get(String id, ArtifactType artifactType, Class<T> loaderClass);
}
