// Stand-in for the runtime host's descriptor creation failure.
package org.mule.runtime.module.artifact.api.descriptor;

public class ArtifactDescriptorCreateException extends RuntimeException {
  public ArtifactDescriptorCreateException(String message) { super(message); }
  public ArtifactDescriptorCreateException(String message, Throwable cause) { super(message, cause); }
}
