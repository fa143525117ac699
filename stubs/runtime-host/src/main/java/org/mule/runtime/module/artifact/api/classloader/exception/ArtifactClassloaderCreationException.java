// Stand-in for the runtime host's class loader creation failure.
package org.mule.runtime.module.artifact.api.classloader.exception;

public class ArtifactClassloaderCreationException extends Exception {
  public ArtifactClassloaderCreationException(String message, Throwable cause) { super(message, cause); }
}
