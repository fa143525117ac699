// Stand-in for the runtime host's deployment service.
package org.mule.runtime.module.deployment.api;

public interface DeploymentService {
  void addDeploymentListener(DeploymentListener listener);
  void removeDeploymentListener(DeploymentListener listener);
}
