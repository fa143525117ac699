// Stand-in for the runtime host's deployed application.
package org.mule.runtime.deployment.model.api.application;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.deployment.model.api.domain.Domain;
import org.mule.runtime.module.artifact.api.Artifact;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public interface Application extends Artifact {

  String getArtifactName();

  Registry getRegistry();

  ApplicationPolicyManager getPolicyManager();

  ArtifactClassLoader getArtifactClassLoader();

  Domain getDomain();
}
