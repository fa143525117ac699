// Stand-in for the host's BundleDependenciesResolutionException: a bundle could not be resolved.
package org.mule.maven.client.api;

public class BundleDependenciesResolutionException extends RuntimeException {

  public BundleDependenciesResolutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
