// Stand-in for the runtime host's descriptor validator builder (no validation is run by this stand-in).
package org.mule.runtime.module.artifact.api.descriptor;

public class ArtifactDescriptorValidatorBuilder {
  public static ArtifactDescriptorValidatorBuilder builder() {
    return new ArtifactDescriptorValidatorBuilder();
  }
}
