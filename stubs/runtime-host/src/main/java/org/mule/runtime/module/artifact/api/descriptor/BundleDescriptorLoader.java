// Stand-in for the runtime host's bundle descriptor loader.
package org.mule.runtime.module.artifact.api.descriptor;

import java.io.File;
import java.util.Map;

import org.mule.runtime.api.artifact.ArtifactType;

public interface BundleDescriptorLoader {
  BundleDescriptor load(File artifactFile, Map<String, Object> attributes, ArtifactType artifactType);
}
