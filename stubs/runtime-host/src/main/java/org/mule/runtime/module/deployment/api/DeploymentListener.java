// Stand-in for the runtime host's deployment listener.
package org.mule.runtime.module.deployment.api;

import org.mule.runtime.api.config.custom.CustomizationService;

public interface DeploymentListener {
  default void onDeploymentStart(String artifactName) {}
  default void onDeploymentSuccess(String artifactName) {}
  default void onDeploymentFailure(String artifactName, Throwable cause) {}
  default void onUndeploymentStart(String artifactName) {}
  default void onUndeploymentSuccess(String artifactName) {}
  default void onArtifactCreated(String artifactName, CustomizationService customizationService) {}
  default void onArtifactInitialised(String artifactName, org.mule.runtime.api.artifact.Registry registry) {}
}
