// Stand-in for the runtime host's artifact descriptor factory.
package org.mule.runtime.module.artifact.api.descriptor;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

public interface ArtifactDescriptorFactory<T extends ArtifactDescriptor> {
  T create(File artifactFolder, Optional<Properties> deploymentProperties) throws ArtifactDescriptorCreateException;
}
