// Stand-in for the runtime host's deployed application.
package org.mule.runtime.deployment.model.api.application;

import org.mule.runtime.api.artifact.Registry;

public interface Application {

  String getArtifactName();

  Registry getRegistry();
}
