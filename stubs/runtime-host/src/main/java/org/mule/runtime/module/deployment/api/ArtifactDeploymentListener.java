// Stand-in for the runtime host's listener of artifact deployment steps.
package org.mule.runtime.module.deployment.api;

import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;

public interface ArtifactDeploymentListener {

  default void onArtifactCreated(ArtifactType type, String artifactName, CustomizationService customizationService) {}

  default void onArtifactInitialised(ArtifactType type, String artifactName, Registry registry) {}

  default void onUndeploymentSuccess(ArtifactType type, String artifactName) {}
}
